-- Finavita desktop store, schema version 2: the binding of the store to one online account. The
-- single row names the store (the store claim of its grants); DesktopIdentityStore fills in the
-- account, tenant, grant and resume digest once the online authority grants access. Never changes
-- once shipped.

create table desktop_access (
    singleton integer default 1 not null primary key check (singleton = 1),
    store_id uuid not null,
    account_id bigint,
    tenant_id bigint,
    grant_token varchar(32768),
    resume_digest varbinary(32)
);

insert into desktop_access (singleton, store_id) values (1, random_uuid());
