// Stand-in for codbking's date picker (com.codbking.widget): which fields the picker shows.
package com.codbking.widget.bean;

public enum DateType {
    TYPE_ALL, // year, month, day, hour, minute
    TYPE_YMDHM,
    TYPE_YMDH,
    TYPE_YMD,
    TYPE_HM
}
