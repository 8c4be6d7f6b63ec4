/*
 * One smart collect log row (fpm_collectlog): id, bill number and creation time. The collect log
 * query service counts and lists the rows created before a given time in this form.
 */
package kd.tmc.fpm.business.domain.model.smartcollect;

import java.io.Serializable;
import java.util.Date;

/**
 * 智能采集日志（fpm_collectlog）
 */
public class CollectLog implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String billNo;
    private Date createTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}

