select f_user_name, f_address, f_meter_brand, f_balance from t_userinfo
where f_user_state = :f_user_state order by id
