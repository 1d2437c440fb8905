// Stand-in for codbking's date picker (com.codbking.widget): told each change of the date shown.
package com.codbking.widget;

import java.util.Date;

public interface OnChangeLisener {
    void onChanged(Date date);
}
