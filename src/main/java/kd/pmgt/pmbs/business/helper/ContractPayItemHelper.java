/*
 * Reads the completion status of the nodes that contract pay items point at, grouped by the entity
 * each node belongs to. Node keys are first gathered per source entity. Each entity is then
 * queried once for its keys, and each returned node's key is mapped to its completionstatus.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合同款项工具类
 */
public class ContractPayItemHelper {

    /**
     * 按节点来源分组，取各节点的完工状态：来源 -> (节点主键 -> 完工状态)。来源即节点所在的实体。
     */
    public static Map<String, Map<Object, String>> getSrcObjCompleteMap(DynamicObject[] items) {
        // A set per source, so a node shared by several items is queried only once.
        Map<String, Set<Object>> nodePksBySource = new HashMap<>();
        for (DynamicObject item : items) {
            DynamicObject node = item.getDynamicObject("nodesetting");
            String source = item.getString("nodesettingsource");
            // Items with no node or a blank source are skipped; an empty array gives an empty map.
            if (node != null && StringUtils.isNotBlank(source)) {
                nodePksBySource.computeIfAbsent(source, key -> new HashSet<>()).add(node.getPkValue());
            }
        }
        Map<String, Map<Object, String>> srcObjCompleteMap = new HashMap<>();
        nodePksBySource.forEach((source, nodePks) -> {
            Map<Object, String> completeMap = new HashMap<>();
            // Loads only id and completionstatus, one query per source entity.
            DynamicObject[] nodes = BusinessDataServiceHelper.load(source, "id, completionstatus",
                    new QFilter[]{new QFilter("id", "in", nodePks)});
            for (DynamicObject node : nodes) {
                // Keys the load does not return get no entry, so a lookup for them yields null.
                completeMap.put(node.getPkValue(), node.getString("completionstatus"));
            }
            srcObjCompleteMap.put(source, completeMap);
        });
        return srcObjCompleteMap;
    }
}
