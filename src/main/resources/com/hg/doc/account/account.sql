-- The account database of AccountService: accounts, payments and hourly usage.
-- The operator account, the only one that may recharge others, is the row with id 0.
create table xacc (
  id integer auto_increment primary key,
  mail varchar(100) not null,
  xkey varchar(40) not null,
  rkey varchar(40) not null,
  dkey varchar(40) not null,
  xtime bigint not null,
  create_at timestamp,
  access_at timestamp
);
create table xpay (
  uid integer not null,
  xtime bigint not null,
  fee integer not null,
  remark varchar(100),
  create_at timestamp
);
create table xuse (
  uid integer not null,
  hour bigint not null,
  xtime bigint not null,
  n integer not null,
  unique (uid, hour)
);
