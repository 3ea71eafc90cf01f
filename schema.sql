-- MariaDB schema of the restserver, with the seed rows the jobs read. Loaded by start.sh and .ci/run;
-- it can be loaded again: tables and sequences are created if missing, seed rows inserted if missing.
CREATE DATABASE IF NOT EXISTS restserver CHARACTER SET utf8mb4;
USE restserver;

CREATE TABLE IF NOT EXISTS application (
	application_id int NOT NULL,
	code varchar(255),
	device_type varchar(255),
	name varchar(255),
	PRIMARY KEY (application_id)
);
CREATE TABLE IF NOT EXISTS dailyreport (
	dailyreport_id int NOT NULL,
	active_accounts bigint NOT NULL,
	connected_devices bigint NOT NULL,
	created_accounts bigint NOT NULL,
	report_date datetime NOT NULL,
	reqeusts bigint NOT NULL,
	unpairings bigint NOT NULL,
	PRIMARY KEY (dailyreport_id)
);
CREATE TABLE IF NOT EXISTS debuglog (
	debuglog_id int NOT NULL,
	file varchar(255),
	jsession_id varchar(255),
	line int,
	log_level varchar(255),
	logger_name varchar(255),
	mac varchar(255),
	message text,
	ndc varchar(255),
	thread varchar(255),
	timestamp datetime,
	username varchar(255),
	PRIMARY KEY (debuglog_id)
);
CREATE TABLE IF NOT EXISTS devicedesc (
	devicedesc_id int NOT NULL,
	class varchar(255) NOT NULL,
	driverclass varchar(255) NOT NULL,
	firmware_file varchar(255),
	firmware_version varchar(255),
	make varchar(255) NOT NULL,
	model varchar(255) NOT NULL,
	PRIMARY KEY (devicedesc_id)
);
CREATE TABLE IF NOT EXISTS dyndns (
	dyndns_id int NOT NULL,
	created_date datetime,
	deleted int,
	deleted_date datetime,
	domain_name varchar(255),
	enabled bit(1),
	ha_id varchar(255),
	ip varchar(255),
	PRIMARY KEY (dyndns_id)
);
CREATE TABLE IF NOT EXISTS dyndns_forbidden_name (
	id int NOT NULL,
	name varchar(255) NOT NULL,
	PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS emailtemplate (
	email_template_id int NOT NULL,
	body text,
	body_html text,
	email_code varchar(255) NOT NULL,
	language varchar(255) NOT NULL,
	subject varchar(255),
	PRIMARY KEY (email_template_id)
);
CREATE TABLE IF NOT EXISTS event (
	event_id int NOT NULL,
	date_event datetime NOT NULL,
	date_start_requested datetime,
	date_started datetime,
	date_stop_requested datetime,
	date_stopped datetime,
	deleted bit(1) NOT NULL,
	deleted_video bit(1) NOT NULL,
	deleted_video_date datetime,
	eventtrigger varchar(255) NOT NULL,
	image_file_size int,
	video_file_size int,
	landevice_id int NOT NULL,
	PRIMARY KEY (event_id)
);
CREATE TABLE IF NOT EXISTS eventlog (
	event_id int NOT NULL,
	description text,
	event_type varchar(255),
	source varchar(255),
	source_ip varchar(255),
	source_mac varchar(255),
	status varchar(255),
	timestamp datetime NOT NULL,
	PRIMARY KEY (event_id)
);
CREATE TABLE IF NOT EXISTS eventnotification (
	eventnotification_id int NOT NULL,
	notification_type varchar(255) NOT NULL,
	token varchar(255) NOT NULL,
	landevice_id int NOT NULL,
	PRIMARY KEY (eventnotification_id)
);
CREATE TABLE IF NOT EXISTS feature (
	feature_id int NOT NULL,
	feature_code varchar(255) NOT NULL,
	name varchar(255),
	PRIMARY KEY (feature_id)
);
CREATE TABLE IF NOT EXISTS firmware (
	firmware_id int NOT NULL,
	model varchar(255) NOT NULL,
	version varchar(255) NOT NULL,
	PRIMARY KEY (firmware_id)
);
CREATE TABLE IF NOT EXISTS gateway_client_version (
	gateway_client_version_id int NOT NULL,
	mac_prefix varchar(255) NOT NULL,
	min_version varchar(255) NOT NULL,
	PRIMARY KEY (gateway_client_version_id)
);
CREATE TABLE IF NOT EXISTS gatewayclient (
	gateway_client_id int NOT NULL,
	activation_date datetime NOT NULL,
	build_no int,
	connected_date datetime,
	deleted int NOT NULL,
	device_type int NOT NULL,
	disconnected_date datetime,
	domain_record_id int,
	force_reboot bit(1) NOT NULL,
	local_address_dns varchar(255),
	local_domain_record_id int,
	log_conf varchar(255),
	lua_drivers_version int,
	mac varchar(255) NOT NULL,
	modification_date datetime,
	name varchar(255) NOT NULL,
	serial_number varchar(255) NOT NULL,
	upnp_address varchar(255),
	upnp_port int,
	upnp_reason varchar(255),
	version varchar(255),
	user_id int NOT NULL,
	PRIMARY KEY (gateway_client_id)
);
CREATE TABLE IF NOT EXISTS gatewayclientsession (
	mac varchar(255) NOT NULL,
	build_no int,
	connected_date datetime NOT NULL,
	encrypted bit(1) NOT NULL,
	last_alive datetime NOT NULL,
	public_ip varchar(255) NOT NULL,
	server_url varchar(255),
	version varchar(255),
	PRIMARY KEY (mac)
);
CREATE TABLE IF NOT EXISTS landevice (
	landevice_id int NOT NULL,
	added_date datetime NOT NULL,
	configuration_status varchar(255),
	deleted int NOT NULL,
	deleted_date datetime,
	description varchar(255),
	ip_address varchar(255),
	location varchar(255),
	mac varchar(255) NOT NULL,
	model varchar(255),
	modified_date datetime,
	name varchar(255) NOT NULL,
	pass varchar(255),
	port int,
	product_date datetime,
	reconfiguration bit(1),
	trial_product_date datetime,
	upgrade_date datetime,
	upgrade_status varchar(255),
	username varchar(255),
	valid_to date,
	version varchar(255),
	video_encoding varchar(255),
	devicedesc_id int,
	gateway_client_id int,
	product_id int,
	user_id int NOT NULL,
	PRIMARY KEY (landevice_id)
);
CREATE TABLE IF NOT EXISTS landeviceparam (
	landeviceparam_id int NOT NULL,
	name varchar(255) NOT NULL,
	remote_value text,
	value text,
	landevice_id int,
	PRIMARY KEY (landeviceparam_id)
);
CREATE TABLE IF NOT EXISTS landeviceproductlog (
	landeviceproductlog_id int NOT NULL,
	date_added datetime NOT NULL,
	landevice_id int NOT NULL,
	product_id int NOT NULL,
	PRIMARY KEY (landeviceproductlog_id)
);
CREATE TABLE IF NOT EXISTS macparam (
	key_ varchar(255) NOT NULL,
	mac varchar(255) NOT NULL,
	params text,
	PRIMARY KEY (key_,mac)
);
CREATE TABLE IF NOT EXISTS message (
	message_id int NOT NULL,
	active bit(1) NOT NULL,
	lang varchar(255) NOT NULL,
	max_version varchar(255),
	min_version varchar(255),
	platform varchar(255) NOT NULL,
	text text,
	title varchar(255),
	PRIMARY KEY (message_id)
);
CREATE TABLE IF NOT EXISTS notificationtoken (
	notificationtoken_id int NOT NULL,
	recipient varchar(255),
	token varchar(255) NOT NULL,
	type varchar(255),
	user_id int NOT NULL,
	PRIMARY KEY (notificationtoken_id)
);
CREATE TABLE IF NOT EXISTS notify_platform (
	id bigint NOT NULL,
	component varchar(255) NOT NULL,
	platform varchar(255) NOT NULL,
	PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS notify_recipient (
	id bigint NOT NULL,
	create_date datetime DEFAULT CURRENT_TIMESTAMP,
	delete_date datetime,
	deleted int NOT NULL,
	mac varchar(255) NOT NULL,
	recipient varchar(255) NOT NULL,
	notify_type_id bigint NOT NULL,
	PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS notify_type (
	id bigint NOT NULL,
	active bit(1) NOT NULL,
	content_template_id bigint,
	event_name varchar(255) NOT NULL,
	request_urls text,
	title_template_id bigint,
	type varchar(255) NOT NULL,
	platform_id bigint NOT NULL,
	PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS parameter (
	parameter_id int NOT NULL,
	code varchar(255) NOT NULL,
	value varchar(255),
	PRIMARY KEY (parameter_id)
);
CREATE TABLE IF NOT EXISTS product (
	product_id int NOT NULL,
	code varchar(255),
	name varchar(255) NOT NULL,
	PRIMARY KEY (product_id)
);
CREATE TABLE IF NOT EXISTS productfeature (
	productfeature_id int NOT NULL,
	feature_value varchar(255) NOT NULL,
	feature_id int NOT NULL,
	product_id int NOT NULL,
	PRIMARY KEY (productfeature_id)
);
CREATE TABLE IF NOT EXISTS reportingdate (
	date_id int NOT NULL,
	date_date date NOT NULL,
	PRIMARY KEY (date_id)
);
CREATE TABLE IF NOT EXISTS role (
	id int NOT NULL,
	name varchar(255) NOT NULL,
	PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS share (
	share_id int NOT NULL,
	email varchar(255),
	name varchar(255),
	landevice_id int NOT NULL,
	user_id int,
	PRIMARY KEY (share_id)
);
CREATE TABLE IF NOT EXISTS ssoparameter (
	sso_parameter_id int NOT NULL,
	code varchar(255) NOT NULL,
	value varchar(255),
	sso_service_id int NOT NULL,
	PRIMARY KEY (sso_parameter_id)
);
CREATE TABLE IF NOT EXISTS ssoservice (
	sso_service_id int NOT NULL,
	beanclass varchar(255),
	name varchar(255) NOT NULL,
	PRIMARY KEY (sso_service_id)
);
CREATE TABLE IF NOT EXISTS template (
	id bigint NOT NULL,
	content text,
	path varchar(255) NOT NULL,
	PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS transaction (
	transaction_id int NOT NULL,
	amount decimal(19,2),
	currency varchar(255),
	gateway varchar(255),
	payment_type varchar(255),
	raw_response text,
	reference_nr varchar(255),
	status varchar(255),
	timestamp datetime NOT NULL,
	valid_to datetime,
	landevice_id int,
	user_id int NOT NULL,
	PRIMARY KEY (transaction_id)
);
CREATE TABLE IF NOT EXISTS user (
	id int NOT NULL,
	activation_code varchar(255),
	added_date datetime NOT NULL,
	address varchar(255),
	change_password_code varchar(255),
	country varchar(255),
	deleted int NOT NULL,
	deleted_date datetime,
	email varchar(255),
	firstname varchar(255),
	language varchar(255),
	last_login_date datetime,
	lastname varchar(255),
	log_conf varchar(255),
	mailing bit(1) NOT NULL,
	password varchar(255),
	password_creation_date datetime,
	password_salt varchar(255),
	sso_id varchar(255),
	state varchar(255),
	town varchar(255),
	username varchar(255) NOT NULL,
	zip_code varchar(255),
	product_id int,
	sso_service_id int,
	PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS userproductlog (
	userproductlog_id int NOT NULL,
	date_added datetime NOT NULL,
	product_id int NOT NULL,
	user_id int NOT NULL,
	PRIMARY KEY (userproductlog_id)
);
CREATE TABLE IF NOT EXISTS userrole (
	user_id int NOT NULL,
	role_id int NOT NULL,
	PRIMARY KEY (user_id,role_id)
);
CREATE TABLE IF NOT EXISTS reportinghour (
	hour int NOT NULL,
	PRIMARY KEY (hour)
);

CREATE SEQUENCE IF NOT EXISTS application_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS dailyreport_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS debuglog_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS devicedesc_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS dyndns_forbidden_name_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS dyndns_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS emailtemplate_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS event_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS eventlog_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS eventnotification_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS feature_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS firmware_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS gateway_client_version_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS gatewayclient_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS landevice_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS landeviceparam_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS landeviceproductlog_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS message_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS notificationtoken_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS notify_recipient_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS parameter_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS product_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS productfeature_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS reportingdate_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS role_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS share_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS ssoparameter_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS ssoservice_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS transaction_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS user_seq START WITH 100 INCREMENT BY 1;
CREATE SEQUENCE IF NOT EXISTS userproductlog_seq START WITH 100 INCREMENT BY 1;

-- Seed rows. Every address points at this machine: the gateway-device server stand-in on 8089,
-- the other stand-ins of stubs/ on 8090-8095 (start-stubs.sh).
INSERT IGNORE INTO reportinghour (hour) VALUES (0),(1),(2),(3),(4),(5),(6),(7),(8),(9),(10),(11),(12),(13),(14),(15),(16),(17),(18),(19),(20),(21),(22),(23);
INSERT IGNORE INTO reportingdate (date_id, date_date)
	WITH RECURSIVE d (n) AS (SELECT 0 UNION ALL SELECT n + 1 FROM d WHERE n < 1460)
	SELECT n + 1, DATE_ADD('2025-01-01', INTERVAL n DAY) FROM d;

INSERT IGNORE INTO parameter (parameter_id, code, value) VALUES
	(1, 'gdserver.addresses', 'http://127.0.0.1:8089'),
	(2, 'productManagement.defaultProductId', '1'),
	(3, 'gatewayClient.dnsGate', 'dnsimple'),
	(4, 'gatewayClient.upnpAddressDns', 'true'),
	(5, 'dnsimple.endpoint', 'http://127.0.0.1:8092'),
	(6, 'dnsimple.domain', 'dyn.localhost'),
	(7, 'dnsimple.token', 'local-dnsimple-token'),
	(8, 'dynDNS.domain', 'dyn.localhost'),
	(9, 'crm.authorization.username', 'crm'),
	(10, 'crm.authorization.password', 'crm-secret'),
	(11, 'httpclient.proxy.address', '127.0.0.1'),
	(12, 'httpclient.proxy.port', '8093'),
	(13, 'smsxchange.endpoint', 'http://127.0.0.1:8095/sms'),
	(14, 'smsxchange.userId', 'sms'),
	(15, 'smsxchange.password', 'sms-secret'),
	(16, 'smsxchange.allowInsecure', 'false'),
	(17, 'sso.redirectUrl', '/'),
	(18, 'lanDevice.vivotekMacPrefixes', '00:02:D1'),
	(19, 'lanDevice.brickcomMacPrefixes', '00:1A:07'),
	(20, 'lanDevice.comproMacPrefixes', '00:0F:0D'),
	(21, 'lanDevice.edimaxMacPrefixes', '74:DA:38'),
	(22, 'lanDevice.trendnetMacPrefixes', '00:14:D1'),
	(23, 'ice.enable', 'true'),
	(24, 'ice.stunaddr', '127.0.0.1'),
	(25, 'ice.stunport', '3478'),
	(26, 'ice.turnaddr', '127.0.0.1'),
	(27, 'ice.turnport', '3478'),
	(28, 'ice.turnusername', 'turn'),
	(29, 'ice.turnpassword', 'turn-secret'),
	(30, 'theme.name', 'default'),
	(31, 'statistics.weekly.recipients', 'to:stats@example.com'),
	(32, 'payment.notificationEmail', 'payments@localhost'),
	(33, 'datatrans.merchantId', '1000000000'),
	(34, 'datatrans.sign2', '0123456789abcdef0123456789abcdef'),
	(35, 'postFinance.trustedIPAddresses', '127.0.0.1'),
	(36, 'postFinance.shaOutPassphrase', 'local-sha-out-passphrase'),
	(37, 'lanDevice.eventMaxDuration', '60'),
	(38, 'statistics.daily.enabled', 'true'),
	(39, 'lanDevice.notifyDeviceValidityDays', '7d'),
	(40, 'lanDevice.nasMacPrefixes', '00:11:32,00:11:33'),
	(41, 'landevice.rtspStreaming', 'ON'),
	(42, 'autoDeviceManagement.enabled', 'true'),
	(43, 'registration.sendEmail', 'true'),
	(44, 'conv.options.mp4', '-vsync 2 -vcodec libx264 -s %RESOLUTION% -cmp +chroma -deblock 0:0 -crf 24 -bt 256k -refs 1 -coder 0 -me_range 16 -subq 5 -partitions +parti4x4+parti8x8+partp8x8 -g 250 -keyint_min 25 -level 30 -qmin 10 -qmax 51 -trellis 2 -sc_threshold 40 -i_qfactor 0.71');

INSERT IGNORE INTO role (id, name) VALUES (1, 'admin'), (2, 'integration'), (3, 'operator'), (4, 'webaccount');

INSERT IGNORE INTO product (product_id, code, name) VALUES (1, 'BASIC', 'Basic'), (2, 'TRIAL', 'Trial'), (3, 'PREMIUM', 'Premium');
INSERT IGNORE INTO feature (feature_id, feature_code, name) VALUES
	(1, 'MAX_DEVICE_COUNT', 'Maximum number of devices'),
	(2, 'PRODUCT_BASIC', 'Basic product code'),
	(3, 'PRODUCT_TRIAL', 'Trial product code'),
	(4, 'PRODUCT_PREMIUM', 'Premium product code'),
	(5, 'ALARM', 'Alarm'),
	(6, 'VIDEORECORDING', 'Video recording'),
	(7, 'PLAYBACK', 'Playback'),
	(8, 'MAX_VIDEO_QUALITY', 'Maximum video quality'),
	(9, 'STORAGE_QUOTA_COUNT', 'Event count quota'),
	(10, 'LANDEVICE_VALIDITY', 'Validity in days'),
	(11, 'AMOUNT', 'Price'),
	(12, 'CURRENCY', 'Currency'),
	(13, 'LANDEVICE_VALIDITY_END_ACTION', 'Action when the validity ends'),
	(14, 'ALARM_VIDEORECORDING', 'Alarm video clips');
INSERT IGNORE INTO productfeature (productfeature_id, product_id, feature_id, feature_value) VALUES
	(1, 1, 1, '10'), (2, 1, 2, 'BASIC'), (3, 1, 3, 'TRIAL'), (4, 1, 4, 'PREMIUM'),
	(5, 1, 5, 'ON'), (6, 1, 6, 'ON'), (7, 1, 7, 'ON'), (8, 1, 8, 'BEST'), (9, 1, 9, '100'), (10, 1, 12, 'CHF'),
	(11, 2, 5, 'ON'), (12, 2, 6, 'ON'), (13, 2, 7, 'ON'), (22, 2, 14, 'ON'), (14, 2, 10, '30d'),
	(15, 3, 5, 'ON'), (16, 3, 6, 'ON'), (17, 3, 7, 'ON'), (23, 3, 14, 'ON'), (18, 3, 10, '12m'), (19, 3, 11, '49.00'),
	(20, 2, 13, 'DOWNGRADE'), (21, 3, 13, 'DOWNGRADE');

-- users: admin/admin123 (admin), anna/anna1234, integration/integration1 (integration)
INSERT IGNORE INTO user (id, username, email, firstname, lastname, password, password_salt, password_creation_date, added_date, deleted, mailing, language, product_id) VALUES
	(1, 'admin', 'admin@localhost', 'Admin', 'Local', 'aFG4/EcMG66Nz6NlXpiNWgcwJwCICp9/woeKJYmLf/k=', 'admin-salt', NOW(), NOW(), 0, 0, 'en', 1),
	(2, 'anna', 'anna@localhost', 'Anna', 'Local', 'TSTYqbT0dPQ1FY5k17579QAAdMkIn4tyvoHjXeO1/bI=', 'anna-salt', NOW(), NOW(), 0, 0, 'en', 1),
	(3, 'integration', 'integration@localhost', 'Integration', 'Local', 'iR7GoS0e11hEx4XrIMcwH+LF6rKKWBaSgBEFxkNhj6Q=', 'integration-salt', NOW(), NOW(), 0, 0, 'en', 1);
INSERT IGNORE INTO userrole (user_id, role_id) VALUES (1, 1), (3, 2);

INSERT IGNORE INTO devicedesc (devicedesc_id, class, make, model, driverclass, firmware_version, firmware_file) VALUES
	(1, 'camera', 'Vivotek', 'generic', 'CameraVivotekGeneric', '1.1.0', 'vivotek-1.1.0.bin'),
	(2, 'camera', 'Brickcom', 'generic', 'CameraBrickcomGeneric', '1.1.0', 'brickcom-1.1.0.bin');
INSERT IGNORE INTO devicedesc (devicedesc_id, class, make, model, driverclass) VALUES
	(3, 'camera', 'Compro', 'generic', 'CameraComproGeneric'),
	(4, 'camera', 'Edimax', 'generic', 'CameraEdimaxGeneric'),
	(5, 'camera', 'Trendnet', 'generic', 'CameraNipcaGeneric'),
	(6, 'nas', 'NAS', 'generic', 'NASTest'),
	(7, 'webinterface', 'Swisscom', 'generic', 'StargateWebInterface');

INSERT IGNORE INTO emailtemplate (email_template_id, email_code, language, subject, body, body_html) VALUES
	(1, 'WELCOME', 'en', 'Welcome', 'Welcome %ADDR_NAME% (%USERNAME%).', NULL),
	(2, 'ACCOUNT_ACTIVATION', 'en', 'Activate your account', 'Open %LINK% to activate your account.', NULL),
	(3, 'FORGOT_PASSWORD', 'en', 'Your password', 'Open %LINK% to set a new password.', NULL),
	(4, 'MOTION_DETECTION', 'en', 'Motion detected', 'Motion detected by %CAMERANAME%.', NULL),
	(5, 'AUDIO_DETECTION', 'en', 'Sound detected', 'Sound detected by %CAMERANAME%.', NULL),
	(6, 'CAMERA_VALIDITY_EXPIRY_APPROACH', 'en', 'Validity ends soon', 'The validity of %CAMERANAME% ends on %EXPIRYDATE%.', NULL),
	(7, 'CAMERA_VALIDITY_EXPIRED', 'en', 'Validity ended', 'The validity of %CAMERANAME% has ended.', NULL),
	(8, 'PAYMENT_CONFIRMATION', 'en', 'Payment received', 'Thank you %ADDR_NAME% for your payment of %AMOUNT% %CURRENCY% for %CAMERA_NAME%, valid to %VALID_TO%.', NULL),
	(9, 'PAYMENT_OPERATOR_NOTIFICATION', 'en', 'Payment', 'Payment %REFERENCE_NR% by %ADDR_EMAIL% for %CAMERA_NAME% (%CAMERA_MAC%): %AMOUNT% %CURRENCY%.', NULL),
	(10, 'NEW_ACCOUNT_NOTIFICATION', 'en', 'New account', 'New account %USERNAME% (%ADDR_EMAIL%).', NULL),
	(11, 'SHARE_DEVICE_INVITATION_CAMERA', 'en', 'A camera is shared with you', '%USER_NAME% (%USER_EMAIL%) shares %LANDEVICE_NAME% with you: register with the address %SHARE_EMAIL% to see it.', NULL),
	(12, 'SHARE_DEVICE_INVITATION_NAS', 'en', 'A NAS is shared with you', '%USER_NAME% (%USER_EMAIL%) shares %LANDEVICE_NAME% with you: register with the address %SHARE_EMAIL% to see it.', NULL),
	(13, 'SHARE_DEVICE_CAMERA', 'en', 'A camera is shared with you', '%USER_NAME% shares %LANDEVICE_NAME% with you.', NULL),
	(14, 'SHARE_DEVICE_NAS', 'en', 'A NAS is shared with you', '%USER_NAME% shares %LANDEVICE_NAME% with you.', NULL),
	(15, 'UNSHARE_DEVICE_CAMERA', 'en', 'Camera no longer shared', '%USER_NAME% no longer shares %LANDEVICE_NAME% with you.', NULL),
	(16, 'UNSHARE_DEVICE_NAS', 'en', 'NAS no longer shared', '%USER_NAME% no longer shares %LANDEVICE_NAME% with you.', NULL),
	(17, 'NAS_WEEKLY_REPORTS', 'en', 'Weekly statistics %START_DATE% - %END_DATE%', 'The weekly statistics are attached.', '<p>Statistics %START_DATE% - %END_DATE%: %DATE_0% %CONNECTED_STARGATES_0%</p>');

INSERT IGNORE INTO ssoservice (sso_service_id, name, beanclass) VALUES (1, 'epicentro', NULL);
INSERT IGNORE INTO ssoparameter (sso_parameter_id, sso_service_id, code, value) VALUES
	(1, 1, 'url', 'http://127.0.0.1:8094'),
	(2, 1, 'should_register_nas', 'false');

INSERT IGNORE INTO notify_platform (id, platform, component) VALUES (1, 'ANDROID', 'remoteNotificationEngine'), (2, 'APNS', 'remoteNotificationEngine');
INSERT IGNORE INTO template (id, path, content) VALUES
	(1, 'push/android.json', '{"platform":"ANDROID","tokens":[(${TOKENS})],"message":"[(${text})]"}'),
	(2, 'push/voip.json', '{"platform":"APNS","tokens":[(${TOKENS})],"message":"[(${callingnr})]"}');
INSERT IGNORE INTO notify_type (id, type, event_name, active, request_urls, content_template_id, title_template_id, platform_id) VALUES
	(1, 'PUSH', 'MOTION', 1, 'http://127.0.0.1:8090/push', 1, NULL, 1),
	(2, 'VOIP', 'CALL', 1, 'http://127.0.0.1:8090/push', 2, NULL, 2);

INSERT IGNORE INTO message (message_id, lang, platform, active, min_version, max_version, title, text) VALUES
	(1, 'en', 'android', 1, NULL, NULL, 'Welcome', 'Welcome to the home camera service.');
INSERT IGNORE INTO firmware (firmware_id, model, version) VALUES (1, 'gdclient', '2.0.0');
INSERT IGNORE INTO gateway_client_version (gateway_client_version_id, mac_prefix, min_version) VALUES (1, '00:11:22', '1.0');
