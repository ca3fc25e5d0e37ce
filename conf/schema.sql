create database if not exists spark;
create user if not exists 'spark'@'localhost' identified by 'spark', 'spark'@'127.0.0.1' identified by 'spark';
grant all privileges on spark.* to 'spark'@'localhost', 'spark'@'127.0.0.1';
use spark;
create table if not exists groups (id int primary key, url_auth varchar(255), url_quiz varchar(255), url_set_quiz_results varchar(255));
create table if not exists users (username varchar(100), group_id int);
create table if not exists apps (name varchar(100), swf_name varchar(100), scale_x float, scale_y float, offset_x int, offset_y int, bg_color varchar(20));
