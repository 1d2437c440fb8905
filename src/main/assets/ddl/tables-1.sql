CREATE TABLE contact (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, rel_uid TEXT, relation INTEGER, status INTEGER, user_type INTEGER, job INTEGER, nickname TEXT, alias TEXT, cns TEXT, job_title TEXT, org_id TEXT, org_title TEXT, org_cns TEXT, avatar_type INTEGER, avatar_modified INTEGER, open_flag INTEGER, modified INTEGER);
CREATE INDEX contact_uid ON contact (uid, rel_uid);
CREATE TABLE chats (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, chat_id TEXT, type INTEGER, admin INTEGER, member TEXT, title TEXT, alias TEXT, notice TEXT, quiet INTEGER, top INTEGER, top_msg TEXT, status INTEGER, modified INTEGER, members_modified INTEGER, open_flag INTEGER, ext_flag INTEGER, avatar_type INTEGER, avatar_modified INTEGER);
CREATE INDEX chats_uid ON chats (uid, chat_id);
CREATE TABLE message (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, cid TEXT, chat_id TEXT, from_uid TEXT, ctype INTEGER, format TEXT, title TEXT, content TEXT, extras TEXT, ref TEXT, origin TEXT, ack INTEGER, ack_send INTEGER, ack_num INTEGER, ack_all INTEGER, status INTEGER, modified INTEGER);
CREATE INDEX message_chat ON message (uid, chat_id, modified);
CREATE INDEX message_cid ON message (uid, cid);
CREATE TABLE receipt (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, origin_cid TEXT, topic TEXT, from_uid TEXT, ctype INTEGER, ack_type INTEGER, ack_time INTEGER, extras TEXT);
CREATE INDEX receipt_cid ON receipt (uid, origin_cid);
CREATE TABLE notice (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, cid TEXT, mtype INTEGER, ctype INTEGER, title TEXT, content TEXT, status INTEGER, extras TEXT, created INTEGER);
CREATE INDEX notice_uid ON notice (uid, mtype, created);
CREATE TABLE org_t (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, org_id TEXT, parent_org_id TEXT, root_org_id TEXT, org_type INTEGER, org_title TEXT, status INTEGER, show_order INTEGER, person_num INTEGER, sub_org_num INTEGER, chat_flag INTEGER, avatar_modified INTEGER, extras TEXT, modified INTEGER);
CREATE INDEX org_t_uid ON org_t (uid, org_id);
CREATE TABLE org_c (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, org_id TEXT, rel_uid TEXT, org_title TEXT, job INTEGER, job_title TEXT, real_name TEXT, nickname TEXT, mobile TEXT, email TEXT, cns TEXT, avatar_type INTEGER, avatar_modified INTEGER, show_order INTEGER, status INTEGER, open_flag INTEGER, admin_flag INTEGER, modified INTEGER);
CREATE INDEX org_c_uid ON org_c (uid, org_id, rel_uid)
