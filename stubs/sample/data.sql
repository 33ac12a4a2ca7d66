-- Sample data for the example start and the tests: loaded into the in-memory H2 stand-in database by stubs/com/aote/sql/SqlServer
create table t_singlevalue (name varchar(100), value varchar(100));
create table t_userinfo (id int primary key, f_user_name varchar(50), f_address varchar(100),
    f_meter_brand varchar(50), f_balance decimal(12, 2), f_user_state varchar(20));
insert into t_userinfo values (1, '张三', '幸福路1号', '金卡', 12.50, '正常');
insert into t_userinfo values (2, '李四', null, '秦川', 0.00, '正常');
insert into t_userinfo values (3, '王五', '幸福路3号', '金卡', 5.00, '停用');
