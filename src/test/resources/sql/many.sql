select "X" as f_user_name from system_range(1, 12001) order by f_user_name
