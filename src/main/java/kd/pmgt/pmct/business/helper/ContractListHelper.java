/*
 * Reverses the effect of an approved claim, contract revision or supplementary agreement bill on
 * contract listing records (pmct_contractlist) and on the totals of their parent chain.
 * updateLastContractListing flattens the bill's card rows. It indexes the rows of the other bills
 * it is given by listing id, together with each bill's audit date. Each row is then routed: rows
 * that created a listing detach it from its parents and have it deleted. Rows that no other bill
 * touches restore the listing from the contract, and the rest go to upadteListingByChangeType.
 * Parent totals are adjusted by recursive methods that follow "parent" links and gather every
 * changed record into one list, which the caller saves in a single batch. genSysNumberRule hands
 * out the next free three-digit system number.
 */
package kd.pmgt.pmct.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.pmct.ChangeTypeEnum;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.TypeUtils;

/**
 * 合同清单变更工具类
 */
public class ContractListHelper {
    /**
     * 根据变更类型处理正清单信息
     */
    public static void upadteListingByChangeType(DynamicObject listingEntryObj, DynamicObject inventory, DynamicObject listing, String changeType, String formId) {
        // Holds the listing and every ancestor changed by the parent rollback, so they are all
        // written by the single update call at the end.
        List<DynamicObject> contractListingList = new ArrayList<>(10);
        String currentChangeType = null;
        // All amounts start at zero, so a formId outside the three pairs below leaves them at zero
        // and no field is read from the row.
        BigDecimal thisAfterOFTaxAmount = BigDecimal.ZERO;
        BigDecimal currentNums = BigDecimal.ZERO;
        BigDecimal currentPrice = BigDecimal.ZERO;
        BigDecimal affectedNums = BigDecimal.ZERO;
        BigDecimal taxrate = BigDecimal.ZERO;
        BigDecimal curChangedTaxAmount = BigDecimal.ZERO;
        BigDecimal curChangedAmount = BigDecimal.ZERO;
        // Each pair of form ids stores the same six values under its own field names: change type,
        // quantity, tax-inclusive change amount, tax-inclusive price, affected quantity and tax
        // rate.
        if ("pmct_outclaimbill".equals(formId) || "pmct_inclaimbill".equals(formId)) {
            currentChangeType = listingEntryObj.getString("subclaimtype");
            currentNums = listingEntryObj.getBigDecimal("qty");
            thisAfterOFTaxAmount = listingEntryObj.getBigDecimal("thisafteroftaxamount");
            currentPrice = listingEntryObj.getBigDecimal("oftaxprice");
            affectedNums = listingEntryObj.getBigDecimal("beaffectedcount");
            taxrate = listingEntryObj.getBigDecimal("subtaxrate");
            // curChangedTaxAmount is the tax-inclusive amount that is later taken off every
            // ancestor of the listing.
            curChangedTaxAmount = thisAfterOFTaxAmount;
        } else if ("pmct_outcontractrevision".equals(formId) || "pmct_incontractrevision".equals(formId)) {
            currentChangeType = listingEntryObj.getString("subchangetype");
            currentNums = listingEntryObj.getBigDecimal("qty");
            thisAfterOFTaxAmount = listingEntryObj.getBigDecimal("hsbgje");
            currentPrice = listingEntryObj.getBigDecimal("hanshuidanj");
            affectedNums = listingEntryObj.getBigDecimal("shouyingxsl");
            taxrate = listingEntryObj.getBigDecimal("taxrate1");
            curChangedTaxAmount = thisAfterOFTaxAmount;
        } else if ("pmct_outaddagreement".equals(formId) || "pmct_inaddagreement".equals(formId)) {
            currentChangeType = listingEntryObj.getString("subaddtype");
            currentNums = listingEntryObj.getBigDecimal("qty");
            thisAfterOFTaxAmount = listingEntryObj.getBigDecimal("changeamountoftax");
            currentPrice = listingEntryObj.getBigDecimal("priceoftax");
            affectedNums = listingEntryObj.getBigDecimal("affectedqty");
            taxrate = listingEntryObj.getBigDecimal("subtaxrate");
            curChangedTaxAmount = thisAfterOFTaxAmount;
        }
        // A quantity change removes this row's tax-inclusive and untaxed change amounts from the
        // listing and resets the quantity to the row's quantity.
        if (StringUtils.equals(currentChangeType, ChangeTypeEnum.NUMBERCHANGE.getValue())) {//工程量变更
            listing.set("ischanged", Boolean.TRUE);
            listing.set("enable", 1);
            // changeqty is the row quantity minus the listing's stored quantity, computed as
            // doubles; for example 12 against 10 gives 2.
            double changeqty = TypeUtils.StringToDouble(listingEntryObj.getBigDecimal("qty"));
            changeqty = changeqty - TypeUtils.StringToDouble(listing.getBigDecimal("qty"));
            listing.set("changeqty", changeqty);
            BigDecimal changedTaxAmount = (BigDecimal) listing.get("chgoftaxamount");
            // Removes this row's change from the accumulated change amount; for example a
            // chgoftaxamount of 500 and a row amount of 200 leave 300.
            listing.set("chgoftaxamount", changedTaxAmount.subtract(thisAfterOFTaxAmount));
            BigDecimal newTotalChangedTaxAmount = listing.getBigDecimal("lstoftaxamount");
            BigDecimal totalChangedTaxAmount = newTotalChangedTaxAmount.subtract(thisAfterOFTaxAmount);
            listing.set("lstoftaxamount", totalChangedTaxAmount);
            // The untaxed part is amount / (1 + rate/100), kept to 10 decimals with HALF_UP; for
            // example 113 at rate 13 gives 113 / 1.13 = 100. Dividing the rate by 100 always ends,
            // so the inner divide never throws.
            curChangedAmount = NumberHelper.divide(thisAfterOFTaxAmount, BigDecimal.ONE.add(taxrate.divide(new BigDecimal("100"))), 10, RoundingMode.HALF_UP);
            BigDecimal newTotalChangedAmount = listing.getBigDecimal("latestamount");
            listing.set("latestamount", newTotalChangedAmount.subtract(curChangedAmount));
            // totalqty takes the row quantity before the average below is worked out, so that
            // average divides by this new value.
            listing.set("totalqty", currentNums);
            // The average tax-inclusive price uses the row's quantity. A zero quantity skips the
            // average and keeps the previous avgtaxprice.
            if (currentNums.compareTo(BigDecimal.ZERO) != 0)
                listing.set("avgtaxprice", totalChangedTaxAmount.divide(currentNums, 10, RoundingMode.HALF_UP));
            // Only the description comes from the inventory row passed in; amount and oftax come
            // from the current bill's row.
            listing.set("desc", inventory.get("remark"));
            listing.set("amount", listingEntryObj.getBigDecimal("amount"));
            listing.set("oftax", listingEntryObj.getBigDecimal("oftax"));
        } else if (StringUtils.equals(currentChangeType, ChangeTypeEnum.PRICECHANGE.getValue())) {//综合单价变更
            listing.set("ischanged", Boolean.TRUE);
            listing.set("enable", 1);
            BigDecimal lastChangedEffectQty = listing.getBigDecimal("chgeffectqty");
            listing.set("chgeffectqty", lastChangedEffectQty.subtract(affectedNums));
            listing.set("curtaxprice", currentPrice);
            listing.set("latestprice", listingEntryObj.getBigDecimal("price"));
            BigDecimal changedTaxAmount = (BigDecimal) listing.get("chgoftaxamount");
            listing.set("chgoftaxamount", changedTaxAmount.subtract(thisAfterOFTaxAmount));
            BigDecimal newTotalChangedTaxAmount = listing.getBigDecimal("lstoftaxamount");
            BigDecimal totalChangedTaxAmount = newTotalChangedTaxAmount.subtract(thisAfterOFTaxAmount);
            listing.set("lstoftaxamount", totalChangedTaxAmount);
            curChangedAmount = NumberHelper.divide(thisAfterOFTaxAmount, BigDecimal.ONE.add(taxrate.divide(new BigDecimal("100"))), 10, RoundingMode.HALF_UP);
            BigDecimal newTotalChangedAmount = listing.getBigDecimal("latestamount");
            listing.set("latestamount", newTotalChangedAmount.subtract(curChangedAmount));
            // Unlike the quantity branch, the average here divides by the stored totalqty, and a
            // zero totalqty keeps the previous avgtaxprice.
            BigDecimal totalQty = listing.getBigDecimal("totalqty");
            if (totalQty.compareTo(BigDecimal.ZERO) != 0)
                listing.set("avgtaxprice", totalChangedTaxAmount.divide(totalQty, 10, RoundingMode.HALF_UP));
            listing.set("desc", inventory.get("remark"));
            listing.set("amount", listingEntryObj.getBigDecimal("amount"));
            listing.set("oftax", listingEntryObj.getBigDecimal("oftax"));
        } else if (StringUtils.equals(currentChangeType, ChangeTypeEnum.DETAILLISTING.getValue()) || StringUtils.equals(currentChangeType, ChangeTypeEnum.NOTDETAILLISTING.getValue())) {
            listing.set("isaddnew", Boolean.TRUE);
            listing.set("ischanged", Boolean.FALSE);
        } else if (StringUtils.equals(currentChangeType, ChangeTypeEnum.TAXRATECHGANGE.getValue())) {//税率变更
            listing.set("ischanged", Boolean.TRUE);
            listing.set("enable", 1);
            BigDecimal lastChangedEffectQty = listing.getBigDecimal("chgeffectqty");
            listing.set("chgeffectqty", lastChangedEffectQty.subtract(affectedNums));
            listing.set("curtaxprice", currentPrice);
            listing.set("latestprice", listingEntryObj.getBigDecimal("price"));
            BigDecimal changedTaxAmount = (BigDecimal) listing.get("chgoftaxamount");
            listing.set("chgoftaxamount", changedTaxAmount.subtract(thisAfterOFTaxAmount));
            BigDecimal newTotalChangedTaxAmount = listing.getBigDecimal("lstoftaxamount");
            BigDecimal totalChangedTaxAmount = newTotalChangedTaxAmount.subtract(thisAfterOFTaxAmount);
            listing.set("lstoftaxamount", totalChangedTaxAmount);
            listing.set("latestamount", listingEntryObj.getBigDecimal("amount"));
            BigDecimal totalQty = listing.getBigDecimal("totalqty");
            if (totalQty.compareTo(BigDecimal.ZERO) != 0)
                listing.set("avgtaxprice", totalChangedTaxAmount.divide(totalQty, 10, RoundingMode.HALF_UP));
            listing.set("desc", inventory.get("remark"));
            listing.set("amount", listingEntryObj.getBigDecimal("amount"));
            listing.set("oftax", listingEntryObj.getBigDecimal("oftax"));
            // Both rate fields come from the row's rateobj and taxrate1, whatever formId was
            // passed.
            listing.set("rateobj", listingEntryObj.get("rateobj"));
            listing.set("taxrate", listingEntryObj.getBigDecimal("taxrate1"));
            // Zero here means the parents' untaxed totals are left as they are for a tax-rate
            // change, while their tax-inclusive totals still drop by the row amount.
            curChangedAmount = BigDecimal.ZERO;
        }
        // The listing goes into the list first, so it is saved in the same batch as the ancestors
        // that the next call appends.
        contractListingList.add(listing);
        DynamicObject parentListing = listing.getDynamicObject("parent");
        // The rollback keeps ischanged set on every ancestor.
        if (parentListing != null)
            updateContractParentDataOnUnAudit(contractListingList, parentListing, curChangedTaxAmount, curChangedAmount, Boolean.TRUE);
        SaveServiceHelper.update(contractListingList.toArray(new DynamicObject[0]));
    }

    /**
     * 根据变更索赔签证事项表中最新审核通过的正清单
     */
    public static void updateLastContractListing(DynamicObject bill, DynamicObject contract, DynamicObject[] claims, DynamicObject[] contractRevisions, DynamicObject[] contAddAgreements) {
        // The bill's entity name decides which entry holds its card rows and, later, which
        // change-type field is read.
        String currentFormId = bill.getDynamicObjectType().getName();
        Date auditDate = bill.getDate("auditdate");
        List<Object> newContractListingId = new ArrayList<>(16);
        // Starts as an empty collection, so an unrecognised form skips all the work below.
        DynamicObjectCollection cardModelEntry = new DynamicObjectCollection();
        if ("pmct_outaddagreement".equals(currentFormId) || "pmct_inaddagreement".equals(currentFormId)) {
            cardModelEntry = bill.getDynamicObjectCollection("cardentry");
        } else if ("pmct_outcontractrevision".equals(currentFormId) || "pmct_incontractrevision".equals(currentFormId)) {
            cardModelEntry = bill.getDynamicObjectCollection("kapianentry");
        } else if ("pmct_outclaimbill".equals(currentFormId) || "pmct_inclaimbill".equals(currentFormId)) {
            cardModelEntry = bill.getDynamicObjectCollection("kapianentry");
        }
        // Flattens card rows into their entryentity rows and drops null rows.
        List<DynamicObject> listingEntryList = new ArrayList<>(16);
        if (cardModelEntry.size() > 0) {
            for (DynamicObject cardModel : cardModelEntry) {
                DynamicObjectCollection listingEntryCol = cardModel.getDynamicObjectCollection("entryentity");
                if (listingEntryCol.size() > 0) {
                    for (DynamicObject listingEntryRow : listingEntryCol) {
                        if (listingEntryRow != null)
                            listingEntryList.add(listingEntryRow);
                    }
                }
            }
            // Returns before any other bill is loaded when the bill has no listing rows.
            if (listingEntryList.size() == 0)
                return;
            // Two maps per source bill type, keyed by the listing's pk, or by newlistingid when
            // listid is empty. One holds the row and the other holds that bill's audit date. A
            // later bill in the array overwrites an earlier one for the same key, but both maps
            // are always written together, so the row and the date for a key come from the same
            // bill.
            HashMap<Object, Date> claimMap = new HashMap<>();
            HashMap<Object, DynamicObject> claimInventoryMap = new HashMap<>();
            if (claims.length > 0) {
                // The incoming claims are reloaded by pk with the claim template type so that
                // their card and row entries are present; the parameter is reassigned to the
                // loaded array.
                Object[] ids = Arrays.stream(claims).map(DataEntityBase::getPkValue).toArray();
                claims = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("pmct_claimbilltpl"));
                for (DynamicObject claim : claims) {
                    DynamicObjectCollection claimCardEntry = claim.getDynamicObjectCollection("kapianentry");
                    if (claimCardEntry != null && claimCardEntry.size() > 0) {
                        for (DynamicObject claimCard : claimCardEntry) {
                            DynamicObjectCollection inventoryEntry = claimCard.getDynamicObjectCollection("entryentity");
                            if (inventoryEntry != null && inventoryEntry.size() > 0) {
                                for (DynamicObject inventory : inventoryEntry) {
                                    if (inventory.getDynamicObject("listid") != null) {
                                        claimInventoryMap.put(inventory.getDynamicObject("listid").getPkValue(), inventory);
                                        claimMap.put(inventory.getDynamicObject("listid").getPkValue(), claim.getDate("auditdate"));
                                    } else {
                                        claimInventoryMap.put(inventory.getLong("newlistingid"), inventory);
                                        claimMap.put(inventory.getLong("newlistingid"), claim.getDate("auditdate"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Built the same way as the claim maps, from the contract revisions and their
            // kapianentry cards.
            HashMap<Object, Date> contractRevisionMap = new HashMap<>();
            HashMap<Object, DynamicObject> contractRevisionInventoryMap = new HashMap<>();
            if (contractRevisions.length > 0) {
                Object[] ids = Arrays.stream(contractRevisions).map(DataEntityBase::getPkValue).toArray();
                contractRevisions = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("pmct_revisiontpl"));
                for (DynamicObject contractRevision : contractRevisions) {
                    DynamicObjectCollection contractRevisionCardEntry = contractRevision.getDynamicObjectCollection("kapianentry");
                    if (contractRevisionCardEntry != null && contractRevisionCardEntry.size() > 0) {
                        for (DynamicObject contractRevisionCard : contractRevisionCardEntry) {
                            DynamicObjectCollection inventoryEntry = contractRevisionCard.getDynamicObjectCollection("entryentity");
                            if (inventoryEntry != null && inventoryEntry.size() > 0) {
                                for (DynamicObject inventory : inventoryEntry) {
                                    if (inventory.getDynamicObject("listid") != null) {
                                        contractRevisionInventoryMap.put(inventory.getDynamicObject("listid").getPkValue(), inventory);
                                        contractRevisionMap.put(inventory.getDynamicObject("listid").getPkValue(), contractRevision.getDate("auditdate"));
                                    } else {
                                        contractRevisionInventoryMap.put(inventory.getLong("newlistingid"), inventory);
                                        contractRevisionMap.put(inventory.getLong("newlistingid"), contractRevision.getDate("auditdate"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Built the same way from the supplementary agreements, whose cards sit in cardentry
            // instead.
            HashMap<Object, Date> contAddAgreementMap = new HashMap<>();
            HashMap<Object, DynamicObject> contAddAgreementInventoryMap = new HashMap<>();
            if (contAddAgreements.length > 0) {
                Object[] ids = Arrays.stream(contAddAgreements).map(DataEntityBase::getPkValue).toArray();
                contAddAgreements = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("pmct_addagreementtpl"));
                for (DynamicObject contAddAgreement : contAddAgreements) {
                    DynamicObjectCollection contAddAgreementCardEntry = contAddAgreement.getDynamicObjectCollection("cardentry");
                    if (contAddAgreementCardEntry != null && contAddAgreementCardEntry.size() > 0) {
                        for (DynamicObject contAddAgreementCard : contAddAgreementCardEntry) {
                            DynamicObjectCollection inventoryEntry = contAddAgreementCard.getDynamicObjectCollection("entryentity");
                            if (inventoryEntry != null && inventoryEntry.size() > 0) {
                                for (DynamicObject inventory : inventoryEntry) {
                                    if (inventory.getDynamicObject("listid") != null) {
                                        contAddAgreementInventoryMap.put(inventory.getDynamicObject("listid").getPkValue(), inventory);
                                        contAddAgreementMap.put(inventory.getDynamicObject("listid").getPkValue(), contAddAgreement.getDate("auditdate"));
                                    } else {
                                        contAddAgreementInventoryMap.put(inventory.getLong("newlistingid"), inventory);
                                        contAddAgreementMap.put(inventory.getLong("newlistingid"), contAddAgreement.getDate("auditdate"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Maps each contract sublistentry row by its pk. A listing that no other bill touches
            // is restored from the entry found under the listing's own pk.
            Map<Object, DynamicObject> contractMap = new HashMap<>(16);
            DynamicObjectCollection contractListModelEntry = contract.getDynamicObjectCollection("listmodelentry");
            if (contractListModelEntry.size() > 0) {
                for (DynamicObject contractListModel : contractListModelEntry) {
                    DynamicObjectCollection cardEntry = contractListModel.getDynamicObjectCollection("sublistentry");
                    if (cardEntry != null && cardEntry.size() > 0) {
                        for (DynamicObject card : cardEntry) {
                            contractMap.put(card.getPkValue(), card);
                        }
                    }
                }
            }
            // Each row of the current bill is handled on its own. New-listing rows and restored
            // listings save straight away; the other rows save through upadteListingByChangeType.
            for (DynamicObject listingEntryObj : listingEntryList) {
                Long newListingId = listingEntryObj.getLong("newlistingid");
                // A nonzero newlistingid marks a listing created by this bill. Its full
                // tax-inclusive and untaxed totals are taken off its parents, and its id is queued
                // for deletion.
                if (newListingId.longValue() != 0L) {
                    List<DynamicObject> contractListingList = new ArrayList<>(10);
                    newContractListingId.add(newListingId);
                    DynamicObject newListing = BusinessDataServiceHelper.loadSingle(newListingId, EntityMetadataCache.getDataEntityType("pmct_contractlist"));
                    DynamicObject parentListing = newListing.getDynamicObject("parent");
                    // Only a leaf with a parent feeds the parent rollback; otherwise the list
                    // stays empty and nothing is saved.
                    if (newListing.getBoolean("isleaf") && parentListing != null) {
                        BigDecimal curChangedTaxAmount = newListing.getBigDecimal("lstoftaxamount");
                        BigDecimal curChangedAmount = newListing.getBigDecimal("latestamount");
                        updateContractParentDataOnUnAudit(contractListingList, parentListing, curChangedTaxAmount, curChangedAmount, Boolean.TRUE);
                    }
                    if (contractListingList.size() > 0)
                        SaveServiceHelper.save(contractListingList.toArray(new DynamicObject[0]));
                    // Skips the listid handling below, because a new-listing row is fully dealt
                    // with here.
                    continue;
                }
                DynamicObject contractListing = listingEntryObj.getDynamicObject("listid");
                if (contractListing != null) {
                    Object listingId = contractListing.getPkValue();
                    // Each source date defaults to the current audit date. A source that does not
                    // touch this listing keeps that value, and the checks below treat "equal to
                    // auditDate" as "not involved".
                    Date claimAuditDate = auditDate;
                    Date contractRevisionAuditDate = auditDate;
                    Date contAddAgreementAuditDate = auditDate;
                    // cardFlag stays true only when none of the three sources has a row for this
                    // listing.
                    boolean cardFlag = true;
                    if (claimInventoryMap.size() > 0 && claimInventoryMap.get(contractListing.getPkValue()) != null) {
                        cardFlag = false;
                        claimAuditDate = claimMap.get(contractListing.getPkValue());
                    }
                    if (contractRevisionInventoryMap.size() > 0 && contractRevisionInventoryMap.get(contractListing.getPkValue()) != null) {
                        cardFlag = false;
                        contractRevisionAuditDate = contractRevisionMap.get(contractListing.getPkValue());
                    }
                    if (contAddAgreementInventoryMap.size() > 0 && contAddAgreementInventoryMap.get(contractListing.getPkValue()) != null) {
                        cardFlag = false;
                        contAddAgreementAuditDate = contAddAgreementMap.get(contractListing.getPkValue());
                    }
                    // With no other bill involved, the listing is reset to the contract's sublist
                    // values. A tax-rate revision row is reset from the row's own values instead.
                    if (cardFlag) {
                        if (("pmct_outcontractrevision".equals(currentFormId) || "pmct_incontractrevision".equals(currentFormId)) && StringUtils.equals(listingEntryObj.getString("subchangetype"), ChangeTypeEnum.TAXRATECHGANGE.getValue())) {
                            updateContractListingByTaxRateChange(contractMap, listingEntryObj);
                        } else {
                            updateContractListing(contractMap, listingId);
                        }
                        continue;
                    }
                    // The full listing record is loaded by pk and then reduced through
                    // upadteListingByChangeType.
                    DynamicObject listing = BusinessDataServiceHelper.loadSingle(Long.parseLong(listingId.toString()), "pmct_contractlist");
                    // Picks the claim when its date is before the current audit and later than
                    // every other source dated before it. The four clauses cover these cases: all
                    // three sources earlier; agreement not involved; revision not involved; both
                    // not involved. For example, a claim on the 5th, a revision on the 1st and no
                    // agreement, with the audit on the 10th, match the second clause.
                    if ((claimAuditDate.compareTo(auditDate) < 0 && contractRevisionAuditDate.compareTo(auditDate) < 0 && contAddAgreementAuditDate.compareTo(auditDate) < 0 && claimAuditDate.compareTo(contractRevisionAuditDate) > 0 && claimAuditDate.compareTo(contAddAgreementAuditDate) > 0) || (claimAuditDate
                            .compareTo(auditDate) < 0 && contractRevisionAuditDate.compareTo(auditDate) < 0 && contAddAgreementAuditDate.compareTo(auditDate) == 0 && claimAuditDate.compareTo(contractRevisionAuditDate) > 0) || (claimAuditDate
                            .compareTo(auditDate) < 0 && contAddAgreementAuditDate.compareTo(auditDate) < 0 && contractRevisionAuditDate.compareTo(auditDate) == 0 && claimAuditDate.compareTo(contAddAgreementAuditDate) > 0) || (claimAuditDate
                            .compareTo(auditDate) < 0 && contAddAgreementAuditDate.compareTo(auditDate) == 0 && contractRevisionAuditDate.compareTo(auditDate) == 0)) {
                        // The chosen bill's row supplies the change type and the description,
                        // while the amounts are still read from the current bill's row.
                        DynamicObject claimInventory = claimInventoryMap.get(listingId);
                        String changeType = claimInventory.getString("subclaimtype");
                        upadteListingByChangeType(listingEntryObj, claimInventory, listing, changeType, currentFormId);
                        continue;
                    }
                    // Otherwise the revision is chosen when it is earlier than the audit and later
                    // than the agreement, or when the agreement is not involved.
                    if ((contractRevisionAuditDate.compareTo(auditDate) < 0 && contAddAgreementAuditDate.compareTo(auditDate) < 0 && contractRevisionAuditDate.compareTo(contAddAgreementAuditDate) > 0) || (contractRevisionAuditDate
                            .compareTo(auditDate) < 0 && contAddAgreementAuditDate.compareTo(auditDate) == 0)) {
                        DynamicObject contractRevisionInventory = contractRevisionInventoryMap.get(listingId);
                        String changeType = contractRevisionInventory.getString("subchangetype");
                        upadteListingByChangeType(listingEntryObj, contractRevisionInventory, listing, changeType, currentFormId);
                        continue;
                    }
                    // Otherwise the agreement is used if it is earlier than the audit. When no
                    // clause matches, the listing is left unchanged.
                    if (contAddAgreementAuditDate.compareTo(auditDate) < 0) {
                        DynamicObject outContAddAgreementInventory = contAddAgreementInventoryMap.get(listingId);
                        String changeType = outContAddAgreementInventory.getString("subaddtype");
                        upadteListingByChangeType(listingEntryObj, outContAddAgreementInventory, listing, changeType, currentFormId);
                    }
                }
            }
            // Deletion runs after the loop, so each new listing's totals have already been taken
            // off its parents.
            if (newContractListingId.size() > 0)
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("pmct_contractlist"), newContractListingId.toArray());
        }
    }

    /**
     * 只更新税率变更的清单项数据
     */
    public static void updateContractListingByTaxRateChange(Map<Object, DynamicObject> contractMap, DynamicObject listingEntryObj) {
        // The row's listid is only a reference; its pk is used to load the full listing record.
        DynamicObject contractListing = listingEntryObj.getDynamicObject("listid");
        Object listingId = contractListing.getPkValue();
        List<DynamicObject> contractListingList = new ArrayList<>(10);
        contractListing = BusinessDataServiceHelper.loadSingle(Long.parseLong(listingId.toString()), "pmct_contractlist");
        DynamicObject parentListing = contractListing.getDynamicObject("parent");
        if (parentListing != null) {
            // The listing's change part is lstoftaxamount minus oftax. Only the tax-inclusive side
            // is rolled back; the untaxed side uses zero.
            BigDecimal curChangedTaxAmount = contractListing.getBigDecimal("lstoftaxamount").subtract(contractListing.getBigDecimal("oftax"));
            BigDecimal curChangedAmount = BigDecimal.ZERO;
            parentListing = BusinessDataServiceHelper.loadSingle(parentListing.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_contractlist"));
            BigDecimal ofTax = parentListing.getBigDecimal("oftax");
            BigDecimal changedTaxAmount = parentListing.getBigDecimal("lstoftaxamount");
            // When the parent's own change (lstoftaxamount minus oftax) equals this child's, all
            // of the parent's change came from this child, so ischanged is cleared up the chain.
            // For example, a parent with 1200 over 1000 and a child with 200 gives false.
            if (changedTaxAmount.subtract(ofTax).compareTo(curChangedTaxAmount) == 0) {
                updateContractParentDataOnUnAudit(contractListingList, parentListing, curChangedTaxAmount, curChangedAmount, Boolean.FALSE);
            } else {
                updateContractParentDataOnUnAudit(contractListingList, parentListing, curChangedTaxAmount, curChangedAmount, Boolean.TRUE);
            }
        }
        // The contract entry supplies only the description here; every other value is taken from
        // the revision row.
        DynamicObject contractCard = contractMap.get(listingId);
        contractListing.set("amount", listingEntryObj.getBigDecimal("amount"));
        contractListing.set("totalqty", listingEntryObj.getBigDecimal("qty"));
        contractListing.set("tax", listingEntryObj.getBigDecimal("tax"));
        contractListing.set("oftax", listingEntryObj.getBigDecimal("oftax"));
        contractListing.set("desc", contractCard.get("desc"));
        contractListing.set("rateobj", listingEntryObj.get("rateobj"));
        contractListing.set("taxrate", listingEntryObj.get("taxrate1"));
        // The change counters go back to zero, because the listing is returned to an unchanged
        // state.
        contractListing.set("changeqty", 0);
        contractListing.set("chgeffectqty", 0);
        contractListing.set("chgoftaxamount", 0);
        contractListing.set("price", listingEntryObj.getBigDecimal("price"));
        contractListing.set("curtaxprice", listingEntryObj.getBigDecimal("hanshuidanj"));
        // The latest totals and the average price are reset to the row's base amount and
        // tax-inclusive price, so they again match oftax and amount.
        contractListing.set("lstoftaxamount", listingEntryObj.getBigDecimal("oftax"));
        contractListing.set("latestamount", listingEntryObj.getBigDecimal("amount"));
        contractListing.set("avgtaxprice", listingEntryObj.getBigDecimal("hanshuidanj"));
        contractListing.set("ischanged", Boolean.FALSE);
        contractListingList.add(contractListing);
        // The ancestors come first in the list and the listing last, so all are written in one
        // save.
        SaveServiceHelper.save(contractListingList.toArray(new DynamicObject[0]));
    }

    /**
     * 递归更新父部分数据
     */
    private static void updateParentData(List<DynamicObject> contractListingList, DynamicObject parentListing, BigDecimal changeOfTaxAmount, BigDecimal lstOfTaxAmount, BigDecimal latestAmount) {
        // Each ancestor is reloaded from storage, so this walk does not see changes held only in
        // memory by earlier calls.
        parentListing = BusinessDataServiceHelper.loadSingle(parentListing.getPkValue(), "pmct_contractlist");
        //变更含税金额
        parentListing.set("chgoftaxamount", parentListing.getBigDecimal("chgoftaxamount").subtract(changeOfTaxAmount));
        //变更后含税合计
        parentListing.set("lstoftaxamount", parentListing.getBigDecimal("lstoftaxamount").subtract(lstOfTaxAmount));
        //变更后未税合计
        parentListing.set("latestamount", parentListing.getBigDecimal("latestamount").subtract(latestAmount));
        // Writes back the ancestor's own flag, so ischanged is left as it was.
        parentListing.set("ischanged", parentListing.getBoolean("ischanged"));//被变更
        contractListingList.add(parentListing);
        parentListing = parentListing.getDynamicObject("parent");
        if (parentListing != null) {
            // Recursion stops at the first record without a parent, and each level is appended to
            // the list in order.
            updateParentData(contractListingList, parentListing, changeOfTaxAmount, lstOfTaxAmount, latestAmount);
        }
    }

    /**
     * 合同合同清单数据与当前数据一致
     */
    public static void updateContractListing(Map<Object, DynamicObject> contractMap, Object listingId) {
        // Restores a listing to the contract's base values and takes its current change off every
        // ancestor before overwriting it.
        List<DynamicObject> contractListingList = new ArrayList<>(10);
        DynamicObject contractListing = BusinessDataServiceHelper.loadSingle(Long.parseLong(listingId.toString()), "pmct_contractlist");
        DynamicObject parentListing = contractListing.getDynamicObject("parent");
        if (parentListing != null) {
            // The change part of each total is the latest value minus the base value; for example
            // lstoftaxamount 1200 and oftax 1000 give 200.
            BigDecimal curChangedTaxAmount = contractListing.getBigDecimal("lstoftaxamount").subtract(contractListing.getBigDecimal("oftax"));
            BigDecimal curChangedAmount = contractListing.getBigDecimal("latestamount").subtract(contractListing.getBigDecimal("amount"));
            parentListing = BusinessDataServiceHelper.loadSingle(parentListing.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_contractlist"));
            BigDecimal ofTax = parentListing.getBigDecimal("oftax");
            BigDecimal changedTaxAmount = parentListing.getBigDecimal("lstoftaxamount");
            // Same rule as in the tax-rate variant: if the parent's whole change equals this
            // child's, the ancestors lose their ischanged flag.
            if (changedTaxAmount.subtract(ofTax).compareTo(curChangedTaxAmount) == 0) {
                updateContractParentDataOnUnAudit(contractListingList, parentListing, curChangedTaxAmount, curChangedAmount, Boolean.FALSE);
            } else {
                updateContractParentDataOnUnAudit(contractListingList, parentListing, curChangedTaxAmount, curChangedAmount, Boolean.TRUE);
            }
        }
        // The contract entry is looked up by the listing's pk and supplies every base value
        // written below.
        DynamicObject contractCard = contractMap.get(listingId);
        contractListing.set("amount", contractCard.getBigDecimal("amount"));
        contractListing.set("totalqty", contractCard.getBigDecimal("qty"));
        contractListing.set("tax", contractCard.getBigDecimal("tax"));
        contractListing.set("oftax", contractCard.getBigDecimal("oftax"));
        contractListing.set("desc", contractCard.get("desc"));
        contractListing.set("changeqty", 0);
        contractListing.set("chgeffectqty", 0);
        contractListing.set("chgoftaxamount", 0);
        contractListing.set("price", contractCard.getBigDecimal("price"));
        contractListing.set("curtaxprice", contractCard.getBigDecimal("taxprice"));
        contractListing.set("lstoftaxamount", contractCard.getBigDecimal("oftax"));
        contractListing.set("latestamount", contractCard.getBigDecimal("amount"));
        // The average price is reset to the entry's tax-inclusive price, matching a listing with
        // no changes.
        contractListing.set("avgtaxprice", contractCard.getBigDecimal("taxprice"));
        contractListing.set("ischanged", Boolean.FALSE);
        contractListingList.add(contractListing);
        SaveServiceHelper.save(contractListingList.toArray(new DynamicObject[0]));
    }

    /**
     * 更新父部分数据
     */
    public static void updateContractParentListingData(DynamicObject contractListing, List<DynamicObject> contractListingList, DynamicObject parentListing) {
        // Copies the child's totals and flag onto each ancestor rather than adding them, so each
        // ancestor ends up with exactly the child's values.
        parentListing = BusinessDataServiceHelper.loadSingle(parentListing.getPkValue(), "pmct_contractlist");
        //变更含税金额
        parentListing.set("chgoftaxamount", contractListing.getBigDecimal("chgoftaxamount"));
        //变更后含税合计
        parentListing.set("lstoftaxamount", contractListing.getBigDecimal("lstoftaxamount"));
        //变更后未税合计
        parentListing.set("latestamount", contractListing.getBigDecimal("latestamount"));
        parentListing.set("ischanged", contractListing.getBoolean("ischanged"));//被变更
        contractListingList.add(parentListing);
        parentListing = parentListing.getDynamicObject("parent");
        // Recurses with the same child, so every level up to the root receives identical values.
        if (parentListing != null)
            updateContractParentListingData(contractListing, contractListingList, parentListing);
    }

    /**
     * 审核时累加更新父部分数据
     */
    public static void updateContractParentDataOnAudit(List<DynamicObject> listUpdateList, DynamicObject parentListing, BigDecimal curChangedTaxAmount, BigDecimal curChangedAmount) {
        // The list is searched by pk first, so several children of one parent add onto the same
        // in-memory copy instead of separate reloads.
        boolean existFlag = false;
        int index = 0;
        if (listUpdateList.size() > 0) {
            for (int i = 0; i < listUpdateList.size(); i++) {
                DynamicObject listing = listUpdateList.get(i);
                if (listing.getPkValue().equals(parentListing.getPkValue())) {
                    parentListing = listing;
                    existFlag = true;
                    index = i;
                    break;
                }
            }
        }
        // A parent not yet in the list is loaded from storage. One already there is removed and
        // appended again after the update, so it appears only once.
        if (!existFlag) {
            parentListing = BusinessDataServiceHelper.loadSingle(parentListing.getPkValue(), "pmct_contractlist");
        } else {
            listUpdateList.remove(index);
        }
        //变更含税金额
        parentListing.set("chgoftaxamount", parentListing.getBigDecimal("chgoftaxamount").add(curChangedTaxAmount));
        //变更后含税合计
        parentListing.set("lstoftaxamount", parentListing.getBigDecimal("lstoftaxamount").add(curChangedTaxAmount));
        //变更后未税合计
        parentListing.set("latestamount", parentListing.getBigDecimal("latestamount").add(curChangedAmount));
        // Every ancestor reached is marked changed.
        parentListing.set("ischanged", Boolean.TRUE);
        listUpdateList.add(parentListing);
        // The parent link is read from the list copy when one was found, and from the loaded
        // record otherwise.
        parentListing = parentListing.getDynamicObject("parent");
        if (parentListing != null)
            updateContractParentDataOnAudit(listUpdateList, parentListing, curChangedTaxAmount, curChangedAmount);
    }

    /**
     * 反审核时扣减更新父部分数据
     */
    public static void updateContractParentDataOnUnAudit(List<DynamicObject> listUpdateList, DynamicObject parentListing, BigDecimal curChangedTaxAmount, BigDecimal curChangedAmount, Boolean isChanged) {
        // Mirrors the audit walk but subtracts, and it sets the given isChanged on every ancestor
        // instead of always true.
        boolean existFlag = false;
        int index = 0;
        if (listUpdateList.size() > 0) {
            for (int i = 0; i < listUpdateList.size(); i++) {
                DynamicObject listing = listUpdateList.get(i);
                if (listing.getPkValue().equals(parentListing.getPkValue())) {
                    parentListing = listing;
                    existFlag = true;
                    index = i;
                    break;
                }
            }
        }
        // Reusing the list copy lets several rolled-back children of one parent subtract from the
        // same running totals before the batch is saved.
        if (!existFlag) {
            parentListing = BusinessDataServiceHelper.loadSingle(parentListing.getPkValue(), "pmct_contractlist");
        } else {
            listUpdateList.remove(index);
        }
        //变更含税金额
        parentListing.set("chgoftaxamount", parentListing.getBigDecimal("chgoftaxamount").subtract(curChangedTaxAmount));
        //变更后含税合计
        parentListing.set("lstoftaxamount", parentListing.getBigDecimal("lstoftaxamount").subtract(curChangedTaxAmount));
        //变更后未税合计
        parentListing.set("latestamount", parentListing.getBigDecimal("latestamount").subtract(curChangedAmount));
        // Every ancestor in the chain gets the same flag value that the caller passed in.
        parentListing.set("ischanged", isChanged);
        listUpdateList.add(parentListing);
        parentListing = parentListing.getDynamicObject("parent");
        if (parentListing != null)
            updateContractParentDataOnUnAudit(listUpdateList, parentListing, curChangedTaxAmount, curChangedAmount, isChanged);
    }

    /**
     * 根据合同合同清单生成最新的系统编码
     */
    public static String genSysNumberRule(DynamicObject[] listings, List<String> excludeSysNum) {
        // Starts empty, so the first valid number found becomes the running maximum.
        String sysNum = "";
        // With no listings, numbering starts at "001" and moves past any excluded values; for
        // example, with "001" and "002" excluded the result is "003".
        if (listings.length <= 0) {
            int num = 1;
            sysNum = "001";
            while (excludeSysNum.contains(sysNum)) {
                sysNum = String.format("%03d", ++num);
            }
        } else {
            for (DynamicObject listing : listings) {
                String curSysNum = listing.getString("sysnumber");
                // Only top-level numbers count: values containing a dot are skipped. The empty
                // check comes first because isDigitStr returns true for an empty string.
                if (!StringUtils.isEmpty(curSysNum) && !curSysNum.contains(".") && isDigitStr(curSysNum)) {
                    if (StringUtils.isEmpty(sysNum)) {
                        sysNum = curSysNum;
                    } else {
                        // Values are compared as numbers, so "1000" ranks above "999".
                        if (Integer.parseInt(sysNum) < Integer.parseInt(curSysNum)) {
                            sysNum = curSysNum;
                        }
                    }
                }
            }
            // The result is the largest number plus one, padded to at least three digits. For
            // example, "001", "007" and "003.1" give 7 and then "008", while 999 gives "1000".
            int num = 1;
            // If no listing had a valid number, the result falls back to "001".
            if (StringUtils.isEmpty(sysNum)) {
                sysNum = "001";
            } else {
                num = Integer.parseInt(sysNum);
                sysNum = String.format("%03d", ++num);
            }
            // Keeps counting up until the value is not in excludeSysNum, so one call never returns
            // an excluded number.
            while (excludeSysNum.contains(sysNum)) {
                sysNum = String.format("%03d", ++num);
            }
        }
        return sysNum;
    }

    /**
     * Returns true when every character is an ASCII digit 0 to 9. An empty string gives true, and
     * a character such as a dot, a sign or a space gives false.
     */
    public static boolean isDigitStr(String curSysNum) {
        boolean isDigitStr = true;
        char c;
        for (int i = 0; i < curSysNum.length(); i++) {
            c = curSysNum.charAt(i);
            // Stops at the first non-digit, because one bad character is enough to decide the
            // result.
            if (c < '0' || c > '9') {
                isDigitStr = false;
                break;
            }
        }
        return isDigitStr;
    }
}
