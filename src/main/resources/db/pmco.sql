CREATE TABLE IF NOT EXISTS t_pmco_procostsplit (fid BIGINT, fbillno VARCHAR(80), fbillstatus VARCHAR(1));
CREATE TABLE IF NOT EXISTS t_pmco_procostsplitentry (fid BIGINT, fentryid BIGINT);
CREATE TABLE IF NOT EXISTS t_pmco_costsplitsubentry (fentryid BIGINT, fsourceid BIGINT);
