/*
 * JPA entity mapped to BPEL_FAULT_DATA, recording one fault per document with its application,
 * batch, date and message. BpelFaultManager persists it with the current date and filters it by
 * date, application, batch and document. It merges and then removes the row when a fault is
 * resubmitted or cleared.
 */
package oracle.imaging.bpel;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "BPEL_FAULT_DATA")
public class BpelFaultData {
    /**
     * The document ID, at most 40 characters, is the primary key, so the table holds at most one
     * fault row per document.
     */
    @Id
    @Column(length=40)
    private String docId;
    
    @Column
    private long appId;
    
    @Column
    private long batchId;
    
    /**
     * TemporalType.DATE keeps only the day, so the time of new Date() set in logFault is dropped,
     * and listFaults' inclusive start and end bounds compare whole days.
     */
    @Column
    @Temporal(TemporalType.DATE)
    private Date faultDate;
    
    /**
     * Limited to 1000 characters; logFault's contract asks callers to keep messages within this
     * length.
     */
    @Column(length=1000)
    private String faultMessage;
    
    /**
     * JPA needs this no-argument constructor to build instances when reading rows.
     */
    public BpelFaultData() {
    }
    
    public BpelFaultData(String docId, long appId, long batchId,
                         Date faultDate, String faultMessage) {
        this.docId = docId;
        this.appId = appId;
        this.batchId = batchId;
        this.faultDate = faultDate;
        this.faultMessage = faultMessage;
    }
    
    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getDocId() {
        return docId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public long getAppId() {
        return appId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public long getBatchId() {
        return batchId;
    }

    public void setFaultDate(Date faultDate) {
        this.faultDate = faultDate;
    }

    public Date getFaultDate() {
        return faultDate;
    }

    public void setFaultMessage(String faultMessage) {
        this.faultMessage = faultMessage;
    }

    public String getFaultMessage() {
        return faultMessage;
    }
}
