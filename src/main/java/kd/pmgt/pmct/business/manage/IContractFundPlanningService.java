package kd.pmgt.pmct.business.manage;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;

/**
 * 合同资金计划服务
 */
public interface IContractFundPlanningService {

    /**
     * 统计维度下拉项
     */
    List<ComboItem> initStaticDimensions();

    /**
     * 加载点击行合同的款项
     */
    void loadPayItemEntry(IFormView formView, int clickRowIndex);

    /**
     * 按维度汇总的图表数据
     */
    List<ItemValue> getChartData(IDataModel dataModel, String entryProp);

    /**
     * 当前维度对应的分录字段
     */
    String dimension2EntryProp(IDataModel dataModel);

    /**
     * 合同选择列表
     */
    ListShowParameter showContractListView(IFormView formView, IDataModel dataModel, CloseCallBack closeCallBack);

    /**
     * 已选合同主键
     */
    Set<Long> getSelectedContractPks(IDataModel dataModel);

    /**
     * 返回给调用方的分录数据
     */
    String getReturnData(IDataModel dataModel);

    /**
     * 按选中行分配计划金额
     */
    void doFundPlanning(BigDecimal distributedAmt, int[] selectRows, IDataModel dataModel);

    /**
     * 合同本期计划金额合计
     */
    BigDecimal calculatePeriodPlanAmt(IDataModel dataModel);

    /**
     * 无合同本期计划金额合计
     */
    BigDecimal calculateNonContractPeriodPlanAmt(IDataModel dataModel);
}
