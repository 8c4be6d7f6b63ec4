-- Tables and columns that the product's own SQL names; fpm-schema-entities.properties names the entity behind each.
CREATE TABLE t_fpm_report (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbillstatus VARCHAR(36),
    fplanstatus VARCHAR(36),
    fzeroreport VARCHAR(36)
);
CREATE TABLE t_fpm_reportdatamain (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fplanamt DECIMAL(23, 10) DEFAULT 0,
    freportplanamt DECIMAL(23, 10) DEFAULT 0,
    forgplanamt DECIMAL(23, 10) DEFAULT 0,
    fplanreferenceamt DECIMAL(23, 10) DEFAULT 0,
    fprecalcrealamt DECIMAL(23, 10) DEFAULT 0,
    flockamt DECIMAL(23, 10) DEFAULT 0,
    frealamt DECIMAL(23, 10) DEFAULT 0,
    feffectflag VARCHAR(36)
);
CREATE TABLE t_fpm_reportplansum (
    fid BIGINT NOT NULL PRIMARY KEY,
    fsubplannum INT DEFAULT 0,
    funreportedplannum INT DEFAULT 0,
    fbillstatus VARCHAR(36),
    fplanstatus VARCHAR(36)
);
CREATE TABLE t_fpm_sumrecordentry (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fsunreportid BIGINT,
    fsumstatus VARCHAR(36)
);
CREATE TABLE t_fpm_innertrade (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbodysys BIGINT,
    freportperiod BIGINT,
    fbatchid BIGINT,
    fmatchsts VARCHAR(36)
);
CREATE TABLE t_fpm_inoutcollect (
    fid BIGINT NOT NULL PRIMARY KEY,
    fapplystatus VARCHAR(36),
    fbillstatus VARCHAR(36),
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP
);
CREATE TABLE t_fpm_collectrelatereport (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fseq INT DEFAULT 0,
    fbatchno VARCHAR(255),
    frelateplanreport VARCHAR(255),
    frelateplanreportid BIGINT,
    fbodysysid BIGINT,
    freporttypeid BIGINT,
    freportorgid BIGINT,
    freportperiodid BIGINT,
    freferplandate TIMESTAMP,
    freferplanamount DECIMAL(23, 10) DEFAULT 0
);
