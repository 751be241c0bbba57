-- Shop database of the app: the build runs `sqlite3 target/assets/xd.png < src/main/db/chinashop.sql`
-- and ShopsService copies the asset xd.png to chinashop.db on the phone.
-- location is 'lat,lon' (one row uses the full-width comma '，', as the app allows);
-- recommendlevel is the rating text ('4.56', '3' or '' for none); credit orders the list.

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('zh_CN');

CREATE TABLE chinashop (
	id INTEGER PRIMARY KEY,
	name TEXT,
	city TEXT,
	location TEXT,
	recommendlevel TEXT,
	category TEXT,
	address TEXT,
	credit TEXT,
	phone TEXT,
	kaiid TEXT
);

CREATE TABLE szshopremind (
	shopid INTEGER,
	remind INTEGER
);

-- 苏州 (the default city)
INSERT INTO chinashop VALUES (1, '观前街书局', '苏州', '31.3105,120.6190', '4.56', '综合书店', '姑苏区观前街88号', '98', '0512-65120088', 'K1001');
INSERT INTO chinashop VALUES (2, '平江路旧书坊', '苏州', '31.3001,120.5868', '4.2', '二手书店', '姑苏区平江路126号', '95', '0512-67270126', 'K1002');
INSERT INTO chinashop VALUES (3, '十全街外文书店', '苏州', '31.2935，120.6312', '3', '外文书店', '姑苏区十全街205号', '92', '0512-65190205', 'K1003');
INSERT INTO chinashop VALUES (4, '沧浪书社', '苏州', '31.2895,120.6010', '', '独立书店', '姑苏区人民路1号', '92', '0512-65230001', 'K1004');
INSERT INTO chinashop VALUES (5, '金鸡湖书苑', '苏州', '31.3168,120.6420', '3.85', '综合书店', '工业园区星港街66号', '88.5', '0512-62880066', 'K1005');
INSERT INTO chinashop VALUES (6, '山塘街书屋', '苏州', '31.3150,120.5950', '5', '咖啡书店', '姑苏区山塘街312号', '85', '0512-65330312', 'K1006');
INSERT INTO chinashop VALUES (7, '桐泾路童书馆', '苏州', '31.2985,120.5760', '2.5', '儿童书店', '姑苏区桐泾北路58号', '80', '0512-68250058', 'K1007');
INSERT INTO chinashop VALUES (8, '石路艺术书店', '苏州', '31.3120,120.5790', '0.8', '艺术书店', '姑苏区石路19号', '76', '0512-65570019', 'K1008');

-- 上海
INSERT INTO chinashop VALUES (9, '外滩书房', '上海', '31.2360,121.4820', '4.7', '综合书店', '黄浦区福州路401号', '96', '021-63220401', 'K2001');
INSERT INTO chinashop VALUES (10, '武康路旧书店', '上海', '31.2070,121.4380', '4.1', '二手书店', '徐汇区武康路99号', '90', '021-64330099', 'K2002');
INSERT INTO chinashop VALUES (11, '多伦路书屋', '上海', '31.2660,121.4830', '3.6', '独立书店', '虹口区多伦路36号', '83', '021-65400036', 'K2003');

-- 北京
INSERT INTO chinashop VALUES (12, '琉璃厂古书坊', '北京', '39.8950,116.3880', '4.5', '古籍书店', '西城区琉璃厂东街20号', '94', '010-63010020', 'K3001');
INSERT INTO chinashop VALUES (13, '五道口书社', '北京', '39.9920,116.3380', '4', '独立书店', '海淀区成府路27号', '87', '010-62650027', 'K3002');

-- 平江路旧书坊 (0.18 km from the default fix) is reminded; 沧浪书社 has its reminder off.
INSERT INTO szshopremind VALUES (2, 1);
INSERT INTO szshopremind VALUES (4, 0);
