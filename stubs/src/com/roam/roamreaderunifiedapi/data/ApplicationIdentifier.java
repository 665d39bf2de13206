// Stand-in for the ROAM card-reader SDK's ApplicationIdentifier (an EMV application id and label).
package com.roam.roamreaderunifiedapi.data;

public class ApplicationIdentifier {
    private final String aid;
    private final String label;

    public ApplicationIdentifier(String aid, String label) {
        this.aid = aid;
        this.label = label;
    }

    public String getAID() {
        return aid;
    }

    public String getApplicationLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label + " (" + aid + ")";
    }
}
