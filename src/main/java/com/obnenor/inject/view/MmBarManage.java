package com.obnenor.inject.view;

/**
 * The type of BarLayout's manager field. The bar calls no member of it, so it has none.
 */
public class MmBarManage {
}
