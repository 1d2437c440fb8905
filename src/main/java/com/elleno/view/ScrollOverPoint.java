/*
 * Tracks one scroll threshold and reports when the scroll position crosses it. Option bit 1 makes
 * the point bottom-relative instead of top-relative; bit 2 reports only entering and bit 4 only
 * leaving, with bit 2 winning if both are set. isTopOver and isBottomOver return 1 on crossing
 * past the threshold, -1 on crossing back and 0 otherwise, and isTr remembers the side so each
 * crossing reports once.
 */
package com.elleno.view;

public class ScrollOverPoint {
    private String tag;
    private int distance;
    private boolean top;
    private boolean isTr;
    private int flag;
    private OnScrollOverEvent event;

    public ScrollOverPoint(String tag, int option, int distance, OnScrollOverEvent event){
        this.top = !((option & 1) != 0);
        if ((option & 2) != 0) {
            flag = 1;
        }else if ((option & 4) != 0) {
            flag = -1;
        }
        // The default tag is the side letter plus the distance; for example, a bottom point at 200
        // gives "B200".
        this.tag = (tag==null) ? ((top ? "T" : "B") + distance) : tag;
        this.distance = distance;
        this.event = event;
    }
    public ScrollOverPoint(String tag, int option, int distance){
        this(tag, option, distance, null);
    }

    public int isTopOver(int scrollY){
        if(scrollY > distance){
            if(!isTr){
                isTr = true;
                //1=isTr, -1=!isTr
                return flag < 0 ? 0 : 1;
            }
        }else{
            if(isTr){
                isTr = false;
                return flag > 0 ? 0 : -1;
            }
        }
        return 0;
    }
    public int isBottomOver(int scrollY, int height, int content){
        // A positive distance puts the threshold at the content end; otherwise distance is added
        // to the content height. For example, content 2000 and distance -300 give 1700, so scrollY
        // 1000 with height 800 reaches 1800 and is past it.
        int dh = distance > 0 ? content : content + distance;
        if(scrollY + height > dh){
            if(!isTr){
                isTr = true;
                //1=isTr, -1=!isTr
                return flag < 0 ? 0 : 1;
            }
        }else{
            if(isTr){
                isTr = false;
                return flag > 0 ? 0 : -1;
            }
        }
        return 0;
    }

    public boolean isTop() {
        return top;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public OnScrollOverEvent getEvent() {
        return event;
    }

    public void setEvent(OnScrollOverEvent event) {
        this.event = event;
    }

    @Override
    public boolean equals(Object obj){
        if(obj instanceof ScrollOverPoint){
            return this.tag.equals(((ScrollOverPoint)obj).getTag());
        }else if(obj instanceof String){
            return this.tag.equals(obj);
        }
        return false;
    }
}
