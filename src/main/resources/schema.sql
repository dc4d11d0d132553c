-- The tables that the plug-ins' own SQL reads.
-- GL receipt bills and their write-off entries, which name the payment bills they write off
CREATE TABLE t_fr_glrrecbill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(80));
CREATE TABLE t_fr_glrreccaventry (fentryid BIGINT AUTO_INCREMENT PRIMARY KEY, fid BIGINT, fsourcebillno VARCHAR(80));
-- Receipt change bills and their detail rows, which name the payment bills they change
CREATE TABLE t_fr_receiptchangebill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(80));
CREATE TABLE t_fr_receiptchangedetail (fentryid BIGINT AUTO_INCREMENT PRIMARY KEY, fid BIGINT, fsourcebillid VARCHAR(40));
-- The orgs that an account (bd_accountview) is assigned to
CREATE TABLE t_bd_account_u (fdataid BIGINT, fuseorgid BIGINT);
