/*
 * Service contract whose one method takes no arguments and returns DataLinkTest records as a list.
 */
package com.jalbefen.shunt.func.api;

import com.jalbefen.shunt.domain.DataLinkTest;

import java.util.List;

public interface DataLinkTestService {
    /**
     * 查询
     */
    List<DataLinkTest> list();
}
