/*
 * A firmware-update record whose ten fields are all strings. It implements Parcelable so it can
 * travel inside an Intent or Bundle. writeToParcel and the Parcel constructor must handle the
 * fields in the same order for a round trip to give back an equal record.
 */
package com.garvevel.model;

import android.os.Parcel;
import android.os.Parcelable;

public class OTAItem implements Parcelable {

    public String appVersion; //app版本
    public String desc; //描述
    public String sum;
    public String fwUrl; //下载路径
    public String fwVersion; //固件版本
    public String time; //时间
    public String fileSize; //文件大小
    public String extraA; //扩展字段A
    public String extraB; //扩展字段B
    public String extraC; //扩展字段C

    public OTAItem() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. If a field is added,
     * removed or reordered on only one side, every later field gets a neighbour's value.
     */
    public OTAItem(Parcel in) {
        appVersion = in.readString();
        desc = in.readString();
        sum = in.readString();
        fwUrl = in.readString();
        fwVersion = in.readString();
        time = in.readString();
        fileSize = in.readString();
        extraA = in.readString();
        extraB = in.readString();
        extraC = in.readString();
    }

    /**
     * The Parcelable framework uses this CREATOR to rebuild instances. newArray returns an array
     * of the requested size with every slot null.
     */
    public static final Creator<OTAItem> CREATOR = new Creator<OTAItem>() {
        @Override
        public OTAItem createFromParcel(Parcel in) {
            return new OTAItem(in);
        }

        @Override
        public OTAItem[] newArray(int size) {
            return new OTAItem[size];
        }
    };

    public String getFwUrl() {
        return fwUrl;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public String getExtraB() {
        return extraB;
    }

    public String getExtraC() {
        return extraC;
    }

    public String getExtraA() {
        return extraA;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setFwUrl(String fwUrl) {
        this.fwUrl = fwUrl;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public void setExtraB(String extraB) {
        this.extraB = extraB;
    }

    public void setExtraC(String extraC) {
        this.extraC = extraC;
    }

    public void setExtraA(String extraA) {
        this.extraA = extraA;
    }

    public void setSum(String sum) {
        this.sum = sum;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Only the first seven fields appear here; extraA, extraB and extraC are left out of the text.
     */
    @Override
    public String toString() {
        return "OTAItem{" +
                "appVersion='" + appVersion + '\'' +
                ", desc='" + desc + '\'' +
                ", sum='" + sum + '\'' +
                ", FWUrl='" + fwUrl + '\'' +
                ", FWVersion='" + fwVersion + '\'' +
                ", time='" + time + '\'' +
                ", fileSize='" + fileSize + '\'' +
                '}';
    }

    /**
     * Returning 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all ten fields in constructor order. Parcel.writeString accepts null, so unset fields
     * round-trip as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appVersion);
        dest.writeString(desc);
        dest.writeString(sum);
        dest.writeString(fwUrl);
        dest.writeString(fwVersion);
        dest.writeString(time);
        dest.writeString(fileSize);
        dest.writeString(extraA);
        dest.writeString(extraB);
        dest.writeString(extraC);
    }
}
