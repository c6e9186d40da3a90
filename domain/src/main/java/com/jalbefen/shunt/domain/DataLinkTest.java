/*
 * Serializable pair of a Long id and a name, with Lombok accessors.
 */
package com.jalbefen.shunt.domain;

import java.io.Serializable;

import lombok.Data;

/**
 * 数据库连通测试数据（表 data_link_test）
 */
@Data
public class DataLinkTest implements Serializable {

    private Long id;

    private String name;
}
