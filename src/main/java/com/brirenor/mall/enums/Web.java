/*
 * Declares three enum constants with no fields, constructors or methods.
 */
package com.brirenor.mall.enums;

public enum Web {
    PRODUCT_DESCRIPTION,
    LOAD_URL,
    GET_DATA
}
