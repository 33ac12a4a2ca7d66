select * from t_userinfo where f_user_state = :f_user_state order by id
