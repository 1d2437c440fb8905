// Stand-in for codbking's date picker (com.codbking.widget): told the date chosen (null when cleared).
package com.codbking.widget;

import java.util.Date;

public interface OnSureLisener {
    void onSure(Date date);
}
