package com.chinaunicom.cs.gcp.provider.vo;

import java.io.Serializable;

/**
 * Stand-in for the order system's result object (another company's code, not to be had here):
 * only the members this service calls.
 */
public class ResultVO implements Serializable {

    private Integer status;

    private Object data;

    public ResultVO(Integer status, Object data) {
        this.status = status;
        this.data = data;
    }

    public Integer getStatus() {
        return status;
    }

    public Object getData() {
        return data;
    }
}
