/*
 * Declares a single lookup that returns a worksheet ID's order information as a String.
 */
package com.jalbefen.order.rpc.api.worksheet;

public interface WorksheetInfoRpcService {
    /*获取工单基本信息*/
    String getOrderInfoByWorksheetId(String worksheetId);

}
