-- AirlineDB, the database that EchoServer connects to, and the account that `-home` uses.
-- Run as root: mariadb < db/schema.sql (safe to run again).
CREATE DATABASE IF NOT EXISTS AirlineDB;
USE AirlineDB;

CREATE TABLE IF NOT EXISTS Airline (code VARCHAR(3) PRIMARY KEY, name VARCHAR(40) NOT NULL);
CREATE TABLE IF NOT EXISTS Country (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20) NOT NULL);
CREATE TABLE IF NOT EXISTS City (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20) NOT NULL, country_id INT NOT NULL);
CREATE TABLE IF NOT EXISTS Airport (id CHAR(3) PRIMARY KEY, city_id INT NOT NULL);
CREATE TABLE IF NOT EXISTS Connection (id INT AUTO_INCREMENT PRIMARY KEY, departure_id CHAR(3) NOT NULL, arrival_id CHAR(3) NOT NULL);
-- days names the days the flight is held, e.g. 'Mon Wed Fri'
CREATE TABLE IF NOT EXISTS FlightTemplate (id INT AUTO_INCREMENT PRIMARY KEY, code CHAR(6) NOT NULL, connection_id INT NOT NULL,
	departure TIME NOT NULL, duration TIME NOT NULL, days VARCHAR(40) NOT NULL);
CREATE TABLE IF NOT EXISTS Flight (id INT AUTO_INCREMENT PRIMARY KEY, template_id INT NOT NULL, date DATE NOT NULL);
CREATE TABLE IF NOT EXISTS Seat (id INT AUTO_INCREMENT PRIMARY KEY, flight_id INT NOT NULL, seat_type CHAR(1) NOT NULL, price INT NOT NULL);
-- hold is 'true' for a hold and 'false' once booked; the names keep the padding they are sent with
CREATE TABLE IF NOT EXISTS Booking (id CHAR(32) PRIMARY KEY, seat_id INT NOT NULL, booking_time DATETIME NOT NULL, hold VARCHAR(5) NOT NULL,
	gender CHAR(1) NOT NULL, first_name VARCHAR(15) NOT NULL, surname VARCHAR(20) NOT NULL);

CREATE USER IF NOT EXISTS 'local-user'@'localhost' IDENTIFIED BY '<LOCAL_PASSWORD>';
GRANT SELECT, INSERT, UPDATE, DELETE ON AirlineDB.* TO 'local-user'@'localhost';
