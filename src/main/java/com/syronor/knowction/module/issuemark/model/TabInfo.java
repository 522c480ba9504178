/*
 * Holds one tab's data as it comes from the server and as it is passed between screens. Gson fills
 * it from JSON, where the @SerializedName keys stand in for the field names of the id, user name,
 * description and creation time, and the other three fields match by their own names.
 * writeToParcel and the Parcel constructor move the same seven fields, so an instance can travel
 * in an Intent extra. equals and hashCode compare all seven fields, so two copies of one tab stop
 * being equal once any value changes, including the issue count.
 */
package com.syronor.knowction.module.issuemark.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TabInfo implements Parcelable{

    @SerializedName("id")
    private long tabId;
    @SerializedName("username")
    private String userName;
    private String tabName;
    @SerializedName("tabMessage")
    private String tabDescription;
    /**
     * Number of issues under the tab; TabManageActivity overwrites it whenever the issue list
     * reports a new size, and it takes part in equals and hashCode.
     */
    private int issuesCount;
    @SerializedName("insertTime")
    private long createTime;
    private long lastUpdateTime;

    public long getTabId() {
        return tabId;
    }

    public void setTabId(long tabId) {
        this.tabId = tabId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public String getTabDescription() {
        return tabDescription;
    }

    public void setTabDescription(String tabDescription) {
        this.tabDescription = tabDescription;
    }

    public int getIssuesCount() {
        return issuesCount;
    }

    public void setIssuesCount(int issuesCount) {
        this.issuesCount = issuesCount;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    @Override
    public String toString() {
        return "TabInfo{" +
                "tabId='" + tabId + '\'' +
                ", userName='" + userName + '\'' +
                ", tabName='" + tabName + '\'' +
                ", tabDescription='" + tabDescription + '\'' +
                ", issuesCount=" + issuesCount +
                ", createTime=" + createTime +
                ", lastUpdateTime=" + lastUpdateTime +
                '}';
    }

    /**
     * No-argument constructor that Gson can use; every field keeps its Java default (0 or null)
     * until it is set.
     */
    public TabInfo() {
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(tabId);
        out.writeString(userName);
        out.writeString(tabName);
        out.writeString(tabDescription);
        out.writeInt(issuesCount);
        out.writeLong(createTime);
        out.writeLong(lastUpdateTime);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; readString returns null
     * where a null string was written, so null names and descriptions survive the trip.
     */
    protected TabInfo(Parcel in) {
        tabId = in.readLong();
        userName = in.readString();
        tabName = in.readString();
        tabDescription = in.readString();
        issuesCount = in.readInt();
        createTime = in.readLong();
        lastUpdateTime = in.readLong();
    }

    /**
     * Lets Parcel and Intent.getParcelableExtra rebuild instances; Android looks it up by the
     * exact name CREATOR on a Parcelable class.
     */
    public static final Creator<TabInfo> CREATOR = new Creator<TabInfo>() {
        @Override
        public TabInfo createFromParcel(Parcel source) {
            return new TabInfo(source);
        }

        @Override
        public TabInfo[] newArray(int size) {
            return new TabInfo[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TabInfo tabInfo = (TabInfo) o;

        if (tabId != tabInfo.tabId) return false;
        if (issuesCount != tabInfo.issuesCount) return false;
        if (createTime != tabInfo.createTime) return false;
        if (lastUpdateTime != tabInfo.lastUpdateTime) return false;
        // Strings are compared null-safely: two nulls count as equal, but a null and a non-null do
        // not.
        if (userName != null ? !userName.equals(tabInfo.userName) : tabInfo.userName != null)
            return false;
        if (tabName != null ? !tabName.equals(tabInfo.tabName) : tabInfo.tabName != null)
            return false;
        return tabDescription != null ? tabDescription.equals(tabInfo.tabDescription) : tabInfo.tabDescription == null;

    }

    @Override
    public int hashCode() {
        // Folds each long into an int by XOR-ing its high and low halves, e.g. tabId 4294967297
        // (2^32 + 1) gives 2^32, which casts to 0. Each later field is mixed in with the
        // multiply-by-31 step, and a null string adds 0, so objects that equals treats as equal
        // get the same hash.
        int result = (int) (tabId ^ (tabId >>> 32));
        result = 31 * result + (userName != null ? userName.hashCode() : 0);
        result = 31 * result + (tabName != null ? tabName.hashCode() : 0);
        result = 31 * result + (tabDescription != null ? tabDescription.hashCode() : 0);
        result = 31 * result + issuesCount;
        result = 31 * result + (int) (createTime ^ (createTime >>> 32));
        result = 31 * result + (int) (lastUpdateTime ^ (lastUpdateTime >>> 32));
        return result;
    }
}
