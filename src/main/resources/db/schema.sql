-- Schema of the land record database (PostgreSQL with PostGIS).
create extension if not exists postgis;

create schema nrlais_sys;
create schema nrlais_inventory;
create schema nrlais_transaction;
create schema nrlais_historic;
create schema nrlais_report;
create schema nrlais_tx_pkg;

-- Administrative units
create table nrlais_sys.t_regions (
    csaregionid text primary key,
    regionnameeng text, regionnameamharic text, regionnametigrinya text, regionnameoromifya text
);
create table nrlais_sys.t_zones (
    nrlais_zoneid text primary key,
    csaregionid text,
    zonenameeng text, zonenameamharic text, zonenametigrinya text, zonenameoromifya text
);
create table nrlais_sys.t_woredas (
    nrlais_woredaid text primary key,
    nrlais_zoneid text,
    woredanameeng text, woredanameamharic text, woredanametigrinya text, woredanameoromifya text
);
create table nrlais_sys.t_kebeles (
    nrlais_kebeleid text primary key,
    nrlais_woredaid text,
    kebelenameeng text, kebelenameamharic text, kebelenametigrinya text, kebelenameoromifya text,
    geometry geometry(MultiPolygon, 20137)
);
create table nrlais_sys.admin_code_map (
    code text,
    coding_scheme int,
    mapped_code text,
    code_type int
);

-- Code lists: an id and a name per language
create table nrlais_sys.t_cl_landusetype (id int primary key, en text, am text, om text, ti text);
create table nrlais_sys.t_cl_acquisitiontype (like nrlais_sys.t_cl_landusetype including all);
create table nrlais_sys.t_cl_maritalstatus (like nrlais_sys.t_cl_landusetype including all);
create table nrlais_sys.t_cl_organizationtype (like nrlais_sys.t_cl_landusetype including all);
create table nrlais_sys.t_cl_holdingtype (like nrlais_sys.t_cl_landusetype including all);
create table nrlais_sys.t_cl_adminsourcetype (like nrlais_sys.t_cl_landusetype including all);

insert into nrlais_sys.t_cl_landusetype (id, en) values
    (1, 'Rain fed annual crops'), (2, 'Rain fed Perennial crops'), (3, 'Irrigated annual crops'),
    (4, 'Irrigated perennial crops'), (5, 'Grazing Land'), (6, 'Shrubland/Woodland'),
    (7, 'Natural Forest'), (8, 'Artificial Forest'), (9, 'Wetland'), (10, 'Built-Up Areas'),
    (11, 'Bareland'), (12, 'Homestead'), (13, 'Other');

-- The current land record. Every row carries its administrative units, who made and last
-- changed it and when (epoch milliseconds), the transaction that made it (sourcetxuid), the
-- transaction that holds it locked (currenttxuid) and, in nrlais_transaction, its editstatus:
-- i copied in, u changed, n new, d deleted.
create table nrlais_inventory.t_holdings (
    uid uuid primary key,
    uhid text,
    seqnr int,
    holdingtype int,
    notes text,
    csaregionid text, nrlais_zoneid text, nrlais_woredaid text, nrlais_kebeleid text,
    syscreateby text, syscreatedate bigint, syslastmodby text, syslastmoddate bigint,
    sourcetxuid uuid, currenttxuid uuid, editstatus text
);
create table nrlais_inventory.t_parcels (
    uid uuid primary key,
    holdinguid uuid,
    upid text,
    seqnr int,
    areageom double precision,
    landuse int,
    mreg_actype int,
    mreg_acyear int,
    adjudicationid text,
    geometry geometry(Geometry, 20137),
    csaregionid text, nrlais_zoneid text, nrlais_woredaid text, nrlais_kebeleid text,
    syscreateby text, syscreatedate bigint, syslastmodby text, syslastmoddate bigint,
    sourcetxuid uuid, currenttxuid uuid, editstatus text
);
create table nrlais_inventory.t_party (
    uid uuid primary key,
    holdinguid uuid,
    partytype int,
    name1 text, name2 text, name3 text,
    sex int,
    dateofbirth bigint,
    maritalstatus int,
    mreg_familyrole int,
    guardianuid uuid,
    csaregionid text, nrlais_zoneid text, nrlais_woredaid text, nrlais_kebeleid text,
    syscreateby text, syscreatedate bigint, syslastmodby text, syslastmoddate bigint,
    sourcetxuid uuid, currenttxuid uuid, editstatus text
);
create table nrlais_inventory.t_rights (
    uid uuid primary key,
    holdinguid uuid,
    parceluid uuid,
    partyuid uuid,
    righttype int,
    sharenumerator bigint,
    sharedenominator bigint,
    startleasedate bigint,
    endleasedate bigint,
    leaseamount double precision,
    csaregionid text, nrlais_zoneid text, nrlais_woredaid text, nrlais_kebeleid text,
    syscreateby text, syscreatedate bigint, syslastmodby text, syslastmoddate bigint,
    sourcetxuid uuid, currenttxuid uuid, editstatus text
);
create table nrlais_inventory.t_restrictions (
    uid uuid primary key,
    holdinguid uuid,
    parceluid uuid,
    partyuid uuid,
    restrictiontype int,
    startdate bigint,
    enddate bigint,
    amount double precision,
    csaregionid text, nrlais_zoneid text, nrlais_woredaid text, nrlais_kebeleid text,
    syscreateby text, syscreatedate bigint, syslastmodby text, syslastmoddate bigint,
    sourcetxuid uuid, currenttxuid uuid, editstatus text
);
-- The holding of each parcel, in the connector form
create view nrlais_inventory.fdconnector as select uid, uid as wfsid from nrlais_inventory.t_parcels;
create view nrlais_inventory.t_sys_fc_holding as select holdinguid, uid as fdc_uid from nrlais_inventory.t_parcels;

create table nrlais_inventory.t_transaction (
    uid uuid primary key,
    transactiontype int,
    txstatus int,
    txyear int,
    txseqnr int,
    txdate timestamp,
    syssessionid text,
    spatialtask int default 0,
    notes text,
    csaregionid text, nrlais_zoneid text, nrlais_woredaid text, nrlais_kebeleid text,
    syscreateby text, syscreatedate bigint, syslastmodby text, syslastmoddate bigint
);
create table nrlais_inventory.t_transaction_data (
    tx_uid uuid primary key,
    tx_data json
);
create table nrlais_inventory.t_transaction_flow (
    uid uuid primary key,
    txuid uuid,
    flowseq int,
    oldstatus int,
    newstatus int,
    notes text,
    csaregionid text, nrlais_zoneid text, nrlais_woredaid text, nrlais_kebeleid text,
    syscreateby text, syscreatedate bigint, syslastmodby text, syslastmoddate bigint
);
create table nrlais_inventory.t_adminsource (
    uid uuid primary key,
    txuid uuid,
    adminsourcetype int,
    adminsourceref text,
    adminsourcearchivetype int,
    adminsourcedescription text,
    mimetype text,
    voidstatus boolean default false,
    notes text,
    csaregionid text, nrlais_zoneid text, nrlais_woredaid text, nrlais_kebeleid text,
    syscreateby text, syscreatedate bigint, syslastmodby text, syslastmoddate bigint
);
create table nrlais_inventory.void_upin (upin text, txuid uuid);
create table nrlais_inventory.void_holding_id (hid text, txuid uuid);
create table nrlais_inventory.t_replicationlog (
    woredaid text,
    repno int,
    objuid uuid,
    objecttype int,
    operation text,
    dml text,
    log_time bigint
);
create table nrlais_inventory.t_replication_actions (
    id serial primary key,
    operation text,
    op_time bigint,
    op_user text,
    op_data text
);

-- Working copies of what a transaction changes
create table nrlais_transaction.t_holdings (like nrlais_inventory.t_holdings including all);
create table nrlais_transaction.t_parcels (like nrlais_inventory.t_parcels including all);
create table nrlais_transaction.t_party (like nrlais_inventory.t_party including all);
create table nrlais_transaction.t_rights (like nrlais_inventory.t_rights including all);
create table nrlais_transaction.t_restrictions (like nrlais_inventory.t_restrictions including all);

-- CMSS spatial tasks: type 1 create parcels, 2 edit parcels, 3 split a parcel; status 1 pending, 2 done
create table nrlais_transaction.cmss_task (
    uid uuid primary key,
    task_type int,
    status int,
    transaction_uid uuid
);
create table nrlais_transaction.cmss_create_task_parcels (task_uid uuid, target_parcel_uid uuid);
create table nrlais_transaction.cmss_edit_task_parcels (task_uid uuid, parcel_uid uuid);
create table nrlais_transaction.cmss_split_task (task_uid uuid, parcel_uid uuid);
create table nrlais_transaction.cmss_split_task_parcels (task_uid uuid, target_parcel_uid uuid);
create table nrlais_transaction.cmss_task_geom (
    id serial primary key,
    task_uid uuid,
    parcel_uid uuid,
    label text,
    geom geometry(Geometry, 20137)
);

-- Archived versions: the inventory row (inventoryid), the transaction that made it (sourcetx)
-- and the one that replaced or deleted it (archivetx)
create table nrlais_historic.t_holdings (like nrlais_inventory.t_holdings);
create table nrlais_historic.t_parcels (like nrlais_inventory.t_parcels);
create table nrlais_historic.t_party (like nrlais_inventory.t_party);
create table nrlais_historic.t_rights (like nrlais_inventory.t_rights);
create table nrlais_historic.t_restrictions (like nrlais_inventory.t_restrictions);
alter table nrlais_historic.t_holdings add inventoryid uuid, add sourcetx uuid, add archivetx uuid;
alter table nrlais_historic.t_parcels add inventoryid uuid, add sourcetx uuid, add archivetx uuid;
alter table nrlais_historic.t_party add inventoryid uuid, add sourcetx uuid, add archivetx uuid;
alter table nrlais_historic.t_rights add inventoryid uuid, add sourcetx uuid, add archivetx uuid;
alter table nrlais_historic.t_restrictions add inventoryid uuid, add sourcetx uuid, add archivetx uuid;

-- Thematic maps
create table nrlais_report.tmap (
    id text primary key,
    sessionid text,
    username text,
    logtime bigint,
    legend json
);
create table nrlais_report.tmap_data (
    mapid text,
    upid text,
    val int,
    geom geometry(Geometry, 20137)
);

-- Copies the inventory rows locked by the transaction into nrlais_transaction, as unchanged
-- working copies (editstatus i); rows copied before are left as they are.
create function nrlais_tx_pkg.copy_inv2tx(tx uuid) returns void language plpgsql as $$
declare
    t text;
begin
    foreach t in array array['t_holdings', 't_parcels', 't_party', 't_rights', 't_restrictions'] loop
        execute format('insert into nrlais_transaction.%1$I select * from nrlais_inventory.%1$I i '
            'where i.currenttxuid = $1 and not exists (select 1 from nrlais_transaction.%1$I x where x.uid = i.uid)', t)
            using tx;
        execute format('update nrlais_transaction.%I set editstatus = ''i'' where currenttxuid = $1 and editstatus is null', t)
            using tx;
    end loop;
end;
$$;
