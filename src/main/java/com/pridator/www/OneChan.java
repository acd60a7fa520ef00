/*
 * Holds one record string and returns it unchanged through its getter.
 */
package com.pridator.www;

class OneChan {
    private String ChanDetail;

    public OneChan(String s) {
        this.ChanDetail = s;
    }

    public String getChanDetail() {
        return ChanDetail;
    }
}
