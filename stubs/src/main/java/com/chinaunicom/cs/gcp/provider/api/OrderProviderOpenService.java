package com.chinaunicom.cs.gcp.provider.api;

import com.chinaunicom.cs.gcp.provider.vo.ResultVO;

/**
 * Stand-in for the order system's API (another company's code, not to be had here): only the
 * member this service calls.
 */
public interface OrderProviderOpenService {

    /**
     * Status 0 and the order's data when the order is known, else a non-zero status.
     */
    ResultVO getDataFromDB(Long orderId);
}
