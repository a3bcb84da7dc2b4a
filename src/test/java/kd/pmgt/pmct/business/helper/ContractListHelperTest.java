/*
 * Tests ContractListHelper, which moves contract listings (pmct_contractlist rows linked by a
 * parent field) back or forward when claim, revision and agreement bills are audited or
 * un-audited. Each test saves a tree of listings through the shared fixtures and builds in-memory
 * bills whose card lines point at those listings through listid. It then calls one helper entry
 * point and reloads the listings to check what was stored. Parent listings are expected to absorb
 * each child's change, so most checks trace a child's delta up to the root. The last test covers
 * the system-number generator.
 */
package kd.pmgt.pmct.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.pmct.ChangeTypeEnum;
import kd.pmgt.pmct.business.Fixtures;

class ContractListHelperTest extends Fixtures {
    /**
     * Audit date of the bill being processed; every earlier bill is dated relative to it, so the
     * order of bills is fixed by daysBefore alone.
     */
    private static final Date AUDIT = new Date();
    private static final DynamicObject[] NONE = new DynamicObject[0];

    private static Date daysBefore(int days) {
        // The long literal makes the product long, so large day counts cannot overflow int; two
        // days gives 172,800,000 ms before AUDIT.
        return new Date(AUDIT.getTime() - days * 86_400_000L);
    }

    private static DynamicObject listing(DynamicObject parent, Object... fields) {
        DynamicObject listing = obj("pmct_contractlist", fields);
        // The parent link is what the helper walks to roll changes up; null makes a root listing.
        listing.set("parent", parent);
        return save(listing);
    }

    private static DynamicObject load(DynamicObject listing) {
        // Reading back from the store shows what the helper persisted, and returns null for a
        // listing the helper deleted, which the first test relies on.
        return BusinessDataServiceHelper.loadSingle(listing.getPkValue(), "pmct_contractlist");
    }

    /** A bill of that form whose card holds the given listing rows. */
    private static DynamicObject bill(String form, String cardEntry, Date auditDate, DynamicObject... lines) {
        // Claim and revision bills keep listing rows under kapianentry, agreements under
        // cardentry; the card row's entryentity holds one line per listing touched.
        DynamicObject bill = obj(form, "auditdate", auditDate);
        DynamicObject card = row(bill, cardEntry);
        for (DynamicObject line : lines) {
            card.getDynamicObjectCollection("entryentity").add(line);
        }
        return save(bill);
    }

    private static DynamicObject line(DynamicObject listing, Object... fields) {
        DynamicObject line = obj("entryentity", fields);
        // listid ties the bill line to the listing it changed; a line with a null listing and a
        // newlistingid stands for a listing the bill created.
        line.set("listid", listing);
        return line;
    }

    /** A contract whose listing card rows share their listings' pks. */
    private static DynamicObject contract(Object[]... cards) {
        // Left unsaved: the helper reads the contract's card rows from the object passed in,
        // matched to listings by an id equal to the listing pk.
        DynamicObject contract = obj("pmct_outcontract");
        DynamicObject listModel = row(contract, "listmodelentry");
        for (Object[] card : cards) {
            row(listModel, "sublistentry", card);
        }
        return contract;
    }

    private static void assertAmount(String expected, DynamicObject object, String field) {
        assertAmount(expected, object.getBigDecimal(field));
    }

    @Test
    void unAuditRestoresListingsFromTheContractOrTheLatestEarlierBillAndDropsNewOnes() {
        // The root totals include the three children's changes, which the un-audit must subtract.
        DynamicObject root = listing(null, "oftax", bd("3000"), "lstoftaxamount", bd("3400"), "chgoftaxamount", bd("400"), "latestamount", bd("3300"));
        DynamicObject reset = listing(root, "oftax", bd("1000"), "amount", bd("900"), "lstoftaxamount", bd("1200"), "latestamount", bd("1050"), "ischanged", true);
        DynamicObject claimed = listing(root, "chgeffectqty", bd("5"), "chgoftaxamount", bd("300"), "lstoftaxamount", bd("1300"),
                "latestamount", bd("1200"), "totalqty", bd("20"));
        DynamicObject created = listing(root, "isleaf", true, "lstoftaxamount", bd("50"), "latestamount", bd("40"));
        // The contract card carries reset's pre-change values, so reset is rebuilt from the card
        // rather than from an earlier bill.
        DynamicObject contract = contract(new Object[]{"id", reset.getPkValue(), "amount", bd("900"), "qty", bd("10"), "tax", bd("100"),
                "oftax", bd("1000"), "desc", "card", "price", bd("90"), "taxprice", bd("100")});
        // Both bills predate AUDIT and touch claimed; the claim, two days back, is later than the
        // revision, five days back, so its remark becomes claimed's desc.
        DynamicObject claim = bill("pmct_outclaimbill", "kapianentry", daysBefore(2), line(claimed, "remark", "claim"));
        DynamicObject revision = bill("pmct_outcontractrevision", "kapianentry", daysBefore(5), line(claimed, "remark", "revision"));
        // Current bill: reset is a plain line, claimed a price change affecting 2 units with 100
        // of taxed amount at a 10% rate, and the null-listing line points at a listing this bill
        // created.
        DynamicObject current = bill("pmct_outclaimbill", "kapianentry", AUDIT, line(reset),
                line(claimed, "subclaimtype", ChangeTypeEnum.PRICECHANGE.getValue(), "beaffectedcount", bd("2"), "oftaxprice", bd("55"),
                        "thisafteroftaxamount", bd("100"), "subtaxrate", bd("10"), "price", bd("50")),
                line(null, "newlistingid", created.getPkValue()));

        ContractListHelper.updateLastContractListing(current, contract, new DynamicObject[]{claim}, new DynamicObject[]{revision}, NONE);

        // reset takes oftax 1000 as lstoftaxamount and amount 900 as latestamount from the card;
        // its change is zeroed and ischanged is cleared.
        DynamicObject restored = load(reset);
        assertAmount("1000", restored, "lstoftaxamount");
        assertAmount("900", restored, "latestamount");
        assertAmount("0", restored, "chgoftaxamount");
        assertEquals("card", restored.getString("desc"));
        assertFalse(restored.getBoolean("ischanged"));
        // claimed reverses the price change: 5 - 2 = 3 affected, change 300 - 100 = 200, total
        // 1300 - 100 = 1200, latest 1200 - 100 / 1.10 = 1109.0909090909, avgtaxprice 1200 / 20 =
        // 60, and curtaxprice takes the line's oftaxprice 55.
        DynamicObject fallen = load(claimed);
        assertAmount("3", fallen, "chgeffectqty");
        assertAmount("200", fallen, "chgoftaxamount");
        assertAmount("1200", fallen, "lstoftaxamount");
        assertAmount("1109.0909090909", fallen, "latestamount");
        assertAmount("60", fallen, "avgtaxprice");
        assertAmount("55", fallen, "curtaxprice");
        assertEquals("claim", fallen.getString("desc"));
        // The root loses every child delta: change 400 - 200 - 100 - 50 = 50, total 3400 - 350 =
        // 3050, latest 3300 - 150 - 90.9090909091 - 40 = 3019.0909090909; it stays changed because
        // claimed still carries a change.
        DynamicObject parent = load(root);
        assertAmount("50", parent, "chgoftaxamount");
        assertAmount("3050", parent, "lstoftaxamount");
        assertAmount("3019.0909090909", parent, "latestamount");
        assertTrue(parent.getBoolean("ischanged"));
        assertNull(load(created));
    }

    @Test
    void theLatestEarlierBillWinsAndATieGoesPastTheClaim() {
        String price = ChangeTypeEnum.PRICECHANGE.getValue();
        List<DynamicObject> listings = new ArrayList<>();
        List<DynamicObject> lines = new ArrayList<>();
        // Four root listings, each touched by a price-change line of the current bill; which
        // earlier bill supplies each desc is decided by audit date.
        for (int i = 0; i < 4; i++) {
            DynamicObject listing = listing(null, "totalqty", bd("1"), "chgoftaxamount", bd("0"));
            listings.add(listing);
            lines.add(line(listing, "subclaimtype", price));
        }
        // Per listing: 0 has a revision on day 1 and an agreement on day 3; 1 has a revision on
        // day 5 and an agreement on day 3; 2 has a claim and a revision both on day 2; 3 has a
        // claim on day 1, a revision on day 5 and an agreement on day 3.
        DynamicObject[] claims = {
                bill("pmct_inclaimbill", "kapianentry", daysBefore(2), line(listings.get(2), "remark", "claim")),
                bill("pmct_inclaimbill", "kapianentry", daysBefore(1), line(listings.get(3), "remark", "claim"))};
        DynamicObject[] revisions = {
                bill("pmct_incontractrevision", "kapianentry", daysBefore(1), line(listings.get(0), "remark", "revision")),
                bill("pmct_incontractrevision", "kapianentry", daysBefore(5), line(listings.get(1), "remark", "revision"),
                        line(listings.get(3), "remark", "revision")),
                bill("pmct_incontractrevision", "kapianentry", daysBefore(2), line(listings.get(2), "remark", "revision"))};
        DynamicObject[] agreements = {bill("pmct_inaddagreement", "cardentry", daysBefore(3), line(listings.get(0), "remark", "agreement"),
                line(listings.get(1), "remark", "agreement"), line(listings.get(3), "remark", "agreement"))};
        // NONE only supplies the array type for toArray.
        DynamicObject current = bill("pmct_inclaimbill", "kapianentry", AUDIT, lines.toArray(NONE));

        ContractListHelper.updateLastContractListing(current, contract(), claims, revisions, agreements);

        // The latest earlier date wins for listings 0, 1 and 3; on the day-2 tie for listing 2 the
        // revision is taken over the claim.
        assertEquals(List.of("revision", "agreement", "revision", "claim"), listings.stream().map(it -> load(it).getString("desc")).toList());
    }

    @Test
    void aTaxRateChangeOnARevisionResetsTheListingFromTheBillRow() {
        // The root shows a changed total of 700 against its own oftax of 500.
        DynamicObject root = listing(null, "oftax", bd("500"), "lstoftaxamount", bd("700"), "ischanged", true);
        DynamicObject changed = listing(root, "oftax", bd("1000"), "lstoftaxamount", bd("1200"));
        // A tax-rate change on a revision takes its figures from the bill line rather than from
        // the contract card, while desc still comes from the card.
        DynamicObject current = bill("pmct_outcontractrevision", "kapianentry", AUDIT,
                line(changed, "subchangetype", ChangeTypeEnum.TAXRATECHGANGE.getValue(), "amount", bd("800"), "qty", bd("4"),
                        "oftax", bd("904"), "taxrate1", bd("13"), "hanshuidanj", bd("226")));

        ContractListHelper.updateLastContractListing(current, contract(new Object[]{"id", changed.getPkValue(), "desc", "card"}), NONE, NONE, NONE);

        DynamicObject restored = load(changed);
        assertAmount("904", restored, "lstoftaxamount");
        assertAmount("800", restored, "latestamount");
        assertAmount("4", restored, "totalqty");
        assertAmount("226", restored, "avgtaxprice");
        assertAmount("13", restored, "taxrate");
        assertEquals("card", restored.getString("desc"));
        // The root falls back to its oftax of 500 and is no longer marked changed.
        DynamicObject parent = load(root);
        assertAmount("500", parent, "lstoftaxamount");
        assertFalse(parent.getBoolean("ischanged"));
    }

    @Test
    void eachChangeTypeReversesItsOwnFields() {
        // Shared root for the change-type cases below, so its totals accumulate across them.
        DynamicObject root = listing(null, "lstoftaxamount", bd("2000"), "latestamount", bd("1800"));
        DynamicObject quantity = listing(root, "qty", bd("100"), "chgoftaxamount", bd("300"), "lstoftaxamount", bd("1300"), "latestamount", bd("1200"));
        // Quantity change from 100 to 120 with 113 of taxed amount at 13%.
        ContractListHelper.upadteListingByChangeType(line(quantity, "subchangetype", ChangeTypeEnum.NUMBERCHANGE.getValue(), "qty", bd("120"),
                "hsbgje", bd("113"), "taxrate1", bd("13")), obj("entryentity", "remark", "r"), quantity, null, "pmct_outcontractrevision");
        // changeqty 120 - 100 = 20; change 300 - 113 = 187; latest 1200 - 113 / 1.13 = 1100;
        // avgtaxprice (1300 - 113) / 120 = 9.8916666667; the root's latest drops by the same 100.
        DynamicObject changed = load(quantity);
        assertAmount("20", changed, "changeqty");
        assertAmount("187", changed, "chgoftaxamount");
        assertAmount("1100", changed, "latestamount");
        assertAmount("9.8916666667", changed, "avgtaxprice");
        assertAmount("1700", load(root), "latestamount");

        // A quantity changed to zero, then a price change on it, keep the previous average price.
        DynamicObject emptied = listing(root, "qty", bd("100"), "chgoftaxamount", bd("0"), "lstoftaxamount", bd("0"), "avgtaxprice", bd("7"));
        ContractListHelper.upadteListingByChangeType(line(emptied, "subchangetype", ChangeTypeEnum.NUMBERCHANGE.getValue(), "qty", bd("0")),
                obj("entryentity"), emptied, null, "pmct_outcontractrevision");
        ContractListHelper.upadteListingByChangeType(line(emptied, "subchangetype", ChangeTypeEnum.PRICECHANGE.getValue()),
                obj("entryentity"), load(emptied), null, "pmct_outcontractrevision");
        // After the quantity goes to zero, totalqty is 0 and the price change leaves avgtaxprice
        // at its previous 7.
        assertAmount("0", load(emptied), "totalqty");
        assertAmount("7", load(emptied), "avgtaxprice");

        // An agreement tax-rate change subtracts changeamountoftax 50 from lstoftaxamount 500,
        // giving 450, takes amount 400 as latestamount and leaves avgtaxprice alone.
        DynamicObject rate = listing(root, "chgoftaxamount", bd("0"), "lstoftaxamount", bd("500"), "avgtaxprice", bd("7"));
        ContractListHelper.upadteListingByChangeType(line(rate, "subaddtype", ChangeTypeEnum.TAXRATECHGANGE.getValue(), "changeamountoftax", bd("50"),
                "amount", bd("400")), obj("entryentity"), rate, null, "pmct_outaddagreement");
        changed = load(rate);
        assertAmount("450", changed, "lstoftaxamount");
        assertAmount("400", changed, "latestamount");
        assertAmount("7", changed, "avgtaxprice");
        // Root total 2000 - 113 - 50 = 1837, while its latest stays 1700 through the rate change.
        assertAmount("1837", load(root), "lstoftaxamount");
        assertAmount("1700", load(root), "latestamount");

        // A detail-listing claim line marks the listing as newly added and clears ischanged.
        DynamicObject added = listing(null, "ischanged", true);
        ContractListHelper.upadteListingByChangeType(line(added, "subclaimtype", ChangeTypeEnum.DETAILLISTING.getValue()), obj("entryentity"),
                added, null, "pmct_inclaimbill");
        assertTrue(load(added).getBoolean("isaddnew"));
        assertFalse(load(added).getBoolean("ischanged"));
    }

    @Test
    void aChangeRollsUpEveryAncestor() {
        // Three levels, child under parent under grand; the audit and un-audit helpers start from
        // parent and walk up through grand.
        DynamicObject grand = listing(null, "chgoftaxamount", bd("10"), "lstoftaxamount", bd("1010"), "latestamount", bd("900"));
        DynamicObject parent = listing(grand, "chgoftaxamount", bd("10"), "lstoftaxamount", bd("510"), "latestamount", bd("450"));
        DynamicObject child = listing(parent, "chgoftaxamount", bd("7"), "lstoftaxamount", bd("8"), "latestamount", bd("9"), "ischanged", true);

        List<DynamicObject> audited = new ArrayList<>();
        // Two calls with the same start list each ancestor only once, and the amounts accumulate
        // on those objects: parent 510 + 2 × 100 = 710 and 450 + 2 × 80 = 610, grand 1010 + 200 =
        // 1210.
        ContractListHelper.updateContractParentDataOnAudit(audited, parent, bd("100"), bd("80"));
        ContractListHelper.updateContractParentDataOnAudit(audited, parent, bd("100"), bd("80"));
        assertEquals(2, audited.size());
        assertAmount("710", audited.get(0), "lstoftaxamount");
        assertAmount("610", audited.get(0), "latestamount");
        assertAmount("1210", audited.get(1), "lstoftaxamount");
        assertTrue(audited.get(1).getBoolean("ischanged"));

        List<DynamicObject> unAudited = new ArrayList<>();
        // Un-audit subtracts: parent change 10 - 10 = 0, grand latest 900 - 50 = 850, and the
        // FALSE passed in clears grand's ischanged.
        ContractListHelper.updateContractParentDataOnUnAudit(unAudited, parent, bd("10"), bd("50"), Boolean.FALSE);
        assertAmount("0", unAudited.get(0), "chgoftaxamount");
        assertAmount("850", unAudited.get(1), "latestamount");
        assertFalse(unAudited.get(1).getBoolean("ischanged"));

        List<DynamicObject> copied = new ArrayList<>();
        // Copies child's three amounts unchanged onto parent and grand, its two ancestors.
        ContractListHelper.updateContractParentListingData(child, copied, parent);
        for (DynamicObject ancestor : copied) {
            assertAmount("7", ancestor, "chgoftaxamount");
            assertAmount("8", ancestor, "lstoftaxamount");
            assertAmount("9", ancestor, "latestamount");
        }
        assertEquals(2, copied.size());
    }

    /**
     * Builds unsaved listings carrying only sysnumber and asks the helper for the next free
     * number.
     */
    private static String next(String[] sysNumbers, String... excluded) {
        DynamicObject[] listings = new DynamicObject[sysNumbers.length];
        for (int i = 0; i < sysNumbers.length; i++) {
            listings[i] = obj("pmct_contractlist", "sysnumber", sysNumbers[i]);
        }
        return ContractListHelper.genSysNumberRule(listings, List.of(excluded));
    }

    @Test
    void theNextSystemNumberFollowsTheLargestPlainNumberAndSkipsExcluded() {
        // Only all-digit numbers count; 1.2, 0a9 and the empty string are ignored, so 3 + 1 gives
        // 004, padded to three digits.
        assertEquals("004", next(new String[]{"001", "003", "1.2", "0a9", ""}));
        // Input order does not matter; 004 and 005 are excluded, so the result moves on to 006.
        assertEquals("006", next(new String[]{"003", "001"}, "004", "005"));
        assertEquals("002", next(new String[]{}, "001"));
        // With no all-digit numbers the sequence starts at 001.
        assertEquals("001", next(new String[]{"1.1", "x"}));
        assertTrue(ContractListHelper.isDigitStr("0123456789"));
        assertFalse(ContractListHelper.isDigitStr("12a"));
    }
}
