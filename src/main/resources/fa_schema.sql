-- Tables that the fixed-assets business layer reads and writes by SQL (ids default 0).
CREATE TABLE IF NOT EXISTS t_fa_assetbook (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fdepreuse BIGINT DEFAULT 0,
    fdepresystemid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_fa_card_fin (fid BIGINT PRIMARY KEY, forg BIGINT DEFAULT 0, fdepreuseid BIGINT DEFAULT 0,
    fassetbookid BIGINT DEFAULT 0, frealcardid BIGINT DEFAULT 0, frealcardmasterid BIGINT DEFAULT 0,
    fassetcatid BIGINT DEFAULT 0, fdepremethodid BIGINT DEFAULT 0, fworkloadunitid BIGINT DEFAULT 0,
    fadddepreruleid BIGINT DEFAULT 0, fsrcfincardid BIGINT DEFAULT 0, fcapitdate TIMESTAMP,
    foriginalval DECIMAL(23, 10) DEFAULT 0, fpreresidualval DECIMAL(23, 10) DEFAULT 0,
    fnetresidualvalrate DECIMAL(23, 10) DEFAULT 0, fisdepre BOOLEAN DEFAULT FALSE, foriginaldata BOOLEAN DEFAULT FALSE);
CREATE TABLE IF NOT EXISTS t_fa_card_real (fid BIGINT PRIMARY KEY, fusestatusid BIGINT DEFAULT 0, frealaccountdate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_fa_usestatus (fid BIGINT PRIMARY KEY, fisdepre BOOLEAN DEFAULT FALSE);
CREATE TABLE IF NOT EXISTS T_FA_DEPREMETHOD (fid BIGINT PRIMARY KEY, ftype VARCHAR(20));
CREATE TABLE IF NOT EXISTS t_fa_assetcategory (fid BIGINT PRIMARY KEY, flongnumber VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_fa_changebill_chgitem (fpkid BIGINT PRIMARY KEY, fid BIGINT DEFAULT 0, fbasedataid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_fa_depredetailentry (fid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0, fdepreuseid BIGINT DEFAULT 0,
    frealcardid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_fa_param (forgid BIGINT DEFAULT 0, fkey VARCHAR(100), fvalue BOOLEAN DEFAULT FALSE);
CREATE TABLE IF NOT EXISTS t_fa_assetbook_upgradelog (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0,
    fdepreuseid BIGINT DEFAULT 0, fpurpose VARCHAR(100), fstatus VARCHAR(20), fmessage VARCHAR);
