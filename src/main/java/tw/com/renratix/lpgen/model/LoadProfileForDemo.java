/*
 * Maps one demo meter reading to the entity named LoadProfile. Only timestamp is the id, so the
 * table holds at most one row per timestamp.
 */
package tw.com.renratix.lpgen.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 演示電表用電資料, 每分鐘一筆
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity(name = "LoadProfile")
public class LoadProfileForDemo {
    /** 電表名稱 */
    private String name;

    /** 時間 yyyy-MM-dd'T'HH:mm:ss */
    @Id
    private String timestamp;

    /** 時段 HH:mm, INTERVAL 為 H2 保留字 */
    @Column(name = "\"INTERVAL\"")
    private String interval;

    /**
     * The scheduler test expects stored values in the range [5, 21).
     */
    private Double measurement;
}
