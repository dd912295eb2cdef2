-- The bundled rate database (assets/rate.db), built by the Maven build with sqlite3.
-- The app copies it into its databases folder and opens it without creating any table.
PRAGMA user_version = 2;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE country (id INTEGER PRIMARY KEY AUTOINCREMENT, iso TEXT, nicename TEXT, phonecode TEXT, voice_rate TEXT);
CREATE TABLE country_rate (id INTEGER PRIMARY KEY AUTOINCREMENT, country_code TEXT, country_name TEXT, rate TEXT, iso TEXT);
CREATE TABLE sms_prices (id INTEGER PRIMARY KEY AUTOINCREMENT, iso TEXT, description TEXT, country_name TEXT, country_code TEXT, msg_rate TEXT);
CREATE TABLE lanvolia_contacts (id INTEGER PRIMARY KEY AUTOINCREMENT, contacts TEXT, contact_names TEXT);
CREATE TABLE fb_ticket_index (id INTEGER PRIMARY KEY AUTOINCREMENT, ticketID TEXT, notificationID TEXT, readStatus TEXT, receiveDate TEXT);
INSERT INTO country (iso, nicename, phonecode, voice_rate) VALUES
  ('GB', 'United Kingdom', '44', '0.01'),
  ('US', 'United States', '1', '0.01'),
  ('IN', 'India', '91', '0.02'),
  ('PK', 'Pakistan', '92', '0.05'),
  ('NG', 'Nigeria', '234', '0.08');
INSERT INTO country_rate (country_code, country_name, rate, iso) VALUES
  ('44', 'United Kingdom - Landline', '0.01', 'GB'),
  ('447', 'United Kingdom - Mobile', '0.05', 'GB'),
  ('1', 'United States', '0.01', 'US'),
  ('91', 'India', '0.02', 'IN'),
  ('92', 'Pakistan', '0.05', 'PK'),
  ('234', 'Nigeria', '0.08', 'NG');
INSERT INTO sms_prices (iso, description, country_name, country_code, msg_rate) VALUES
  ('GB', 'For any number', 'United Kingdom', '44', '0.04'),
  ('US', 'For any number', 'United States', '1', '0.02'),
  ('IN', 'For any number', 'India', '91', '0.03');
