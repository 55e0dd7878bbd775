-- The app's database, shipped as the asset src/main/assets/databases/rajaongkir.
-- Rebuild it with: rm -f src/main/assets/databases/rajaongkir && sqlite3 src/main/assets/databases/rajaongkir < src/main/database.sql
CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE waybills (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  waybillNumber TEXT NOT NULL,
  senderName TEXT,
  receiverName TEXT,
  courier TEXT NOT NULL,
  status INTEGER,
  insertDate TEXT NOT NULL DEFAULT (strftime('%Y-%m-%d %H:%M:%f', 'now'))
);
CREATE TABLE domesticCities (id INTEGER PRIMARY KEY, kabupaten TEXT NOT NULL);
INSERT INTO domesticCities VALUES
  (1, 'Jakarta Pusat'), (2, 'Jakarta Selatan'), (3, 'Jakarta Barat'), (4, 'Bandung'),
  (5, 'Surabaya'), (6, 'Semarang'), (7, 'Yogyakarta'), (8, 'Medan'), (9, 'Makassar'),
  (10, 'Denpasar'), (11, 'Malang'), (12, 'Bogor');
CREATE TABLE domesticSubDistricts (id INTEGER PRIMARY KEY, name TEXT NOT NULL, city TEXT NOT NULL);
INSERT INTO domesticSubDistricts VALUES
  (1, 'Menteng', 'Jakarta Pusat'), (2, 'Gambir', 'Jakarta Pusat'), (3, 'Kebayoran Baru', 'Jakarta Selatan'),
  (4, 'Coblong', 'Bandung'), (5, 'Gubeng', 'Surabaya'), (6, 'Gondokusuman', 'Yogyakarta'),
  (7, 'Klojen', 'Malang'), (8, 'Medan Baru', 'Medan');
CREATE TABLE internationalOrigin (city_id INTEGER PRIMARY KEY, city_name TEXT NOT NULL);
INSERT INTO internationalOrigin VALUES
  (1, 'Jakarta Pusat'), (4, 'Bandung'), (5, 'Surabaya'), (8, 'Medan'), (10, 'Denpasar');
CREATE TABLE internationalDestination (id INTEGER PRIMARY KEY, country TEXT NOT NULL);
INSERT INTO internationalDestination VALUES
  (1, 'Malaysia'), (2, 'Singapore'), (3, 'Japan'), (4, 'Australia'), (5, 'United States'),
  (6, 'Netherlands'), (7, 'Saudi Arabia');
PRAGMA user_version = 6;
