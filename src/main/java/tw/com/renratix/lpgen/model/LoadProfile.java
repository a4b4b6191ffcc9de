/*
 * Persistent record of one meter reading mapped by JPA; Lombok @Data generates accessors, equals,
 * hashCode and toString over every field, and clone duplicates an instance.
 */
package tw.com.renratix.lpgen.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Data;

/**
 * 用電資料主檔
 */
@Data
@Entity
public class LoadProfile implements Cloneable{
    /**
     * Object.clone makes a shallow copy, so the Date fields refer to the same objects in the
     * original and the copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * The timestamp alone is the primary key, so readings from different meters at the same
     * instant share one identity.
     */
    @Id
    @Temporal(TemporalType.TIMESTAMP)
    private Date timestamp;

    private String branchCode;

    private String sdp;

    private String customerId;

    private String meterId;

    private String readingType;

    private String displayCode;

    private Double measurement;

    private Integer multiplier;

    private Integer quality;

    private Integer qualityReason;

    private Integer veeStatus;

    private String veeFlag;

    private String messageId;

    private Date receivedTime;

    private Date saveTime;

    private String editor;

    private String reviewer;

    private Integer version;
}
