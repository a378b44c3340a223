/*
 * Groups the options offered under one operator, an id and a title plus a list of SNominal
 * entries, all filled by Gson from the "operator_id", "operator_title" and "nominals" keys. The
 * list is kept by reference, both from the constructor and from setNominals, so changes made to it
 * by the caller are seen here.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SOperator {
    @SerializedName("operator_id")
    private String mOperatorId;

    @SerializedName("operator_title")
    private String mOperatorName;

    @SerializedName("nominals")
    private List<SNominal> mNominals;

    public SOperator(String aOperatorId, String aOperatorName, List<SNominal> aNominals) {
        mOperatorId = aOperatorId;
        mOperatorName = aOperatorName;
        mNominals = aNominals;
    }

    public String getOperatorId() {
        return mOperatorId;
    }

    public void setOperatorId(String aOperatorId) {
        mOperatorId = aOperatorId;
    }

    public String getOperatorName() {
        return mOperatorName;
    }

    public void setOperatorName(String aOperatorName) {
        mOperatorName = aOperatorName;
    }

    public List<SNominal> getNominals() {
        return mNominals;
    }

    public void setNominals(List<SNominal> aNominals) {
        mNominals = aNominals;
    }

    /**
     * Returns the operator title, so list widgets that print objects with toString show that name.
     */
    public String toString() {
        return mOperatorName;
    }


}
