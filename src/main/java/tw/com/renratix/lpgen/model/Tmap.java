/*
 * JPA entity over a fixed table of meter values keyed by date and time; Lombok generates
 * accessors, equals, hashCode and toString.
 */
package tw.com.renratix.lpgen.model;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name="TEMPVIEW20200406")
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class Tmap implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The column name is quoted because DATE is an SQL reserved word; only this date string is the
     * key, so rows for one date share one identity.
     */
    @Id
    @Column(name = "\"DATE\"",length = 10)
    private String date;

    @Column(name="TIME",length = 5)
    private String time;

    @Column(name="METERID",length = 30)
    private String meterid;

    @Basic
    @Column(name="F08")
    private Double f08;

    @Basic
    @Column(name="F09")
    private Double f09;

    @Basic
    @Column(name="F109")
    private Double f109;
}
