import java.io.{InputStream, OutputStream, BufferedReader, InputStreamReader, OutputStreamWriter, PrintWriter}
import java.net.{ServerSocket, Socket}
import java.sql.{DriverManager, Connection, PreparedStatement, ResultSet, Types}
import scala.actors.{Actor}
import scala.actors.Actor._
import scala.util.matching.Regex
import java.security.{MessageDigest, SecureRandom}
import org.joda.time._

case class Echo(conn: Connection, socket: Socket)

// Class which will serve the incoming requests and pass them to the correct function
object Service extends Actor
{
	// Magic to transform the Input- and Output-streams to something useful.
	implicit def inputStreamWrapper(in: InputStream) = new BufferedReader(new InputStreamReader(in))
	implicit def outputStreamWrapper(out: OutputStream) = new PrintWriter(new OutputStreamWriter(out))

	// The current version of this software, should be set manually
	val version_no = "0.7"	

	// Returns the md5sum of an array of bytes
	def md5SumString(bytes : Array[Byte]) : String =
	{
		val md5 = MessageDigest.getInstance("MD5")
		md5.reset()
		md5.update(bytes)
	
		// Masking with 0xFF turns a signed byte into 0..255, so "%02x" gives exactly two digits;
		// for example, byte -1 gives "ff" instead of "ffffffff".
		md5.digest().map(0xFF & _).map { "%02x".format(_) }.foldLeft(""){_ + _}
	}

	private val random = new SecureRandom()

	// Returns 32 hexadecimal characters drawn from a cryptographic random source
	private def randomIdString() : String =
	{
		// Sixteen random bytes become 32 hex characters, which is why BOOK, CANCEL and QUERY
		// accept only codes of length 32.
		val bytes = new Array[Byte](16)
		random.nextBytes(bytes)
		bytes.map(0xFF & _).map { "%02x".format(_) }.foldLeft(""){_ + _}
	}

	// Sends the given reply to a given output stream
	// followed by a newline character.
	def send_reply(out: PrintWriter, message: String) = 
	{
		println("REPLY: <<" + message + ">>")
		out.println(message)
	}

	// Sends the given error code to the client and logs it together with the given message
	def send_error(out: PrintWriter, message: String, log: String) = 
	{
		println("ERROR: <<" + message + ">>" + " " + log)
		out.println(message)
	}

	// Peforms the given query after it has applied the givens parameters to the PreparedStatement.
	// (with help from prepare_statement). This second parameter should be an array of tuples
	// where the first element of the tuple is the element to be inserted, and the second element
	// the type to be inserted as (for example, java.sql.Types.INTEGER)
	def perform_query(conn: Connection, query: String, params: Array[(Object, Int)]): ResultSet = 
	{
		prepare_statement(conn, query, params).executeQuery()
	}

	// Executes an update with the given parameters. (see perform_query)
	def perform_update(conn: Connection, query: String, params: Array[(Object, Int)]) 
	{
		val statement = prepare_statement(conn, query, params)
		statement.executeUpdate()
		statement.close()
	}

	// Prepares a query using the given parameters (for example, p = [1, 2, 3] will replace question
	// marks in the query string "....? ...? ...?" with 1, 2 and 3 respectively.
	private def prepare_statement(conn: Connection, query: String, params: Array[(Object, Int)]): PreparedStatement =
	{
		// The forward-only, read-only result sets are only walked once with next().
		val statement = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)
		// Closing the result set also closes this statement, so callers close only the result set.
		statement.closeOnCompletion()

		// JDBC parameters are numbered from 1, hence i+1; with no params the range 0 to -1 is
		// empty and nothing is bound.
		for( i <- (0 to (params.size-1)))
		{
			statement.setObject(i+1, params(i)._1, params(i)._2)
		}

		statement
	}

	// Returns the current version of the server to the client when the 
	// a VERSION command is sent.
	def version(out: PrintWriter)
	{
		println("VERSION")
		send_reply(out, pad(version_no, 10))
	}

	// Truncates the given string to buf characters and pads it with spaces until it is buf characters long.
	def pad(s: String, buf: Int): String = String.format("%-" + buf + "s", s.take(buf))	  
	  	
	// Returns all the airlines which are present in the database. (Associated with the
	// AIRLINES keyword.
	def airlines(conn: Connection, out: PrintWriter)
	{
		println("AIRLINES")
		val rs = perform_query(conn, "SELECT * FROM Airline", Array[(Object,Int)]());
		while( rs.next() )
		{
			val res = rs.getString("code") + rs.getString("name")
			send_reply(out, res)
		}
		rs.close()
	}

	// Returns all the airports which are present in the database. (Associated with the 
	// PORTS keyword
	def airports(conn: Connection, out: PrintWriter)
	{
		println("AIRPORTS")
		val rs = perform_query(conn, "SELECT A.id, C.name, K.name FROM Airport A, City C, Country K WHERE A.city_id " +
		"= C.id AND C.country_id = K.id", Array[(Object,Int)]())
				
		while(rs.next())
		{
			val res = rs.getString("id") + pad(rs.getString("C.name"),20) + pad(rs.getString("K.name"),20)
			send_reply(out, res)
		}
		rs.close()
	}

	// Returns all the destinations from the code given in "code". Association with the DESTINATIONS key
	def destinations(conn: Connection, out: PrintWriter, code: String)
	{
		println("DESTINATIONS: <<" + code + ">>")
		if(code.length != 3)
		{
			send_error(out, "ERRIM", "Invalid input code")
			return
		}
		
		val rs = perform_query(conn, "SELECT arrival_id FROM Connection WHERE departure_id = ?", Array((code.take(3), Types.VARCHAR)))

		while(rs.next()) 
		{
			val res = rs.getString("arrival_id")
			send_reply(out, res)
		}
		rs.close()
	}

	// Returns the connections between two airports on a given date. Associated with thhe
	// CONNECTIONS keyword
	def connections(conn: Connection, out: PrintWriter, line: String)
	{
		println("CONNECTIONS: <<" + line + ">>")
		var code = line
		// A CONNECTIONS line is departure code (3), arrival code (3) and date (10), which adds up
		// to 16.
		if(code.length != 16)
		{
			send_error(out, "ERRIM", "Invalid input code")
			return
		}

		// Parse the input code
		val departure = code.take(3); code=code.drop(3)
		val arrival =  code.take(3); code=code.drop(3)
		val date = code.take(10)

		val query = "SELECT FT.departure, FT.duration, FT.code, FL.date FROM Flight FL, FlightTemplate FT WHERE FL.template_id = FT.id " +
					"AND FL.date = ? AND FT.connection_id IN (SELECT id FROM Connection WHERE departure_id = ? and arrival_id = ?)"
		
		val rs = perform_query(conn, query, Array((date,Types.DATE),(departure,Types.VARCHAR),(arrival,Types.VARCHAR)))		

		while(rs.next())
		{
			// take(5) keeps hours and minutes, so "09:30:00" becomes "09:30".
			val res = rs.getString("FT.code") + rs.getString("FT.departure").take(5) + rs.getString("FT.duration").take(5)
			send_reply(out, res)
		}
		rs.close()
	}

	// Returns the number of free seats on a given flight. Associated with the SEATS keyword.
	def seats(conn: Connection, out: PrintWriter, code: String) 
	{
		println("SEATS: <<" + code + ">>")
		// A SEATS line is date (10), flight code (6) and class (1), which adds up to 17.
		if(code.length != 17)
		{
			send_error(out, "ERRIM", "Invalid input code")
			return
		}

		val date = code.take(10)
		val flight_code = code.drop(10).take(6)
		val seat_type = code.drop(16).take(1)

		val query1 = "SELECT id FROM Flight WHERE date = ? AND template_id IN (SELECT id FROM FlightTemplate WHERE code = ?)"
		val rs = perform_query(conn, query1, Array((date,Types.DATE),(flight_code,Types.VARCHAR)))
		
		if(rs.next())
		{
			val flight_id = rs.getString("id")
			val query2 = "SELECT COUNT(id), price FROM Seat WHERE flight_id = ? AND seat_type = ? AND id NOT IN (SELECT seat_id FROM Booking)"
			val rs2 = perform_query(conn, query2, Array((flight_id,Types.INTEGER),(seat_type,Types.VARCHAR)))
			if (rs2.next())
			{
				val count = rs2.getInt(1)
				val price = rs2.getInt("price")

				// Count is zero-padded to at least 3 digits and price to at least 5; for example,
				// 7 seats at 450 gives "00700450". Larger values make the reply longer.
				val result = String.format("%03d", int2Integer(count)) + String.format("%05d", int2Integer(price))
				send_reply(out, result)
			}
			else
			{
				send_error(out, "ERRNR", "No seats available")
			}
			rs2.close()
		}
		else
		{
			send_error(out, "ERRNR", "No seats available")
		}
		rs.close()
	}

	// Places a hold on a free seat matching the requirements provided. Associated
	// with the HOLD keyword.
	// It runs under the shared connection's lock, so that two HOLDs can't both take the same free seat.
	def hold(conn: Connection, out: PrintWriter, line: String): Unit = conn.synchronized
	{
		println("HOLD: <<" + line + ">>")
		var code = line
		
		// A HOLD line is fixed-width: date (10), flight code (6), class (1), gender (1), first
		// name (15) and surname (20), so 10+6+1+1+15+20 = 53 characters after the command letter.
		if(code.length != 53)
		{
			send_error(out, "ERRIM", "Invalid input: length = " + code.length)
			return
		}

		// Parse the input
		val date = code.take(10); 		code = code.drop(10)
		val flight_code = code.take(6);	code = code.drop(6)
		val seat_type = code.take(1);	code = code.drop(1)
		val gender = code.take(1);		code = code.drop(1)
		val first_name = code.take(15);	code = code.drop(15)
		val surname = code.take(20)

		// Validate part of the input (corresponds to errorcodes ERRIM)
		if( !(seat_type == "F" || seat_type == "B" || seat_type =="E") )
		{
			send_error(out, "ERRIM", "Invalid seat type")
			return
		}

		if( !(gender == "M" || gender == "F") )
		{
			send_error(out, "ERRIM", "Invalid gender")
			return
		}

		val query1 = "SELECT id FROM Flight WHERE date = ? AND template_id IN (SELECT id FROM FlightTemplate WHERE code = ?)"
		val rs1 = perform_query(conn, query1, Array((date,Types.DATE),(flight_code,Types.VARCHAR)))

		if(rs1.next())
		{
			val flight_id = rs1.getInt("id")
			val query2 = "SELECT id FROM Seat WHERE flight_id = ? AND seat_type = ? AND id NOT IN (SELECT seat_id FROM Booking) LIMIT 1"
			val rs2 = perform_query(conn, query2, Array((new Integer(flight_id),Types.INTEGER),(seat_type,Types.VARCHAR)))

			if(rs2.next())
			{
				// Actually perform the hold
				val seat_id = rs2.getInt("id")
				val booking_id = randomIdString()

				val booking_query = "INSERT INTO Booking (id,seat_id,booking_time,hold,gender,first_name,surname) VALUES (?, ?, NOW(), 'true', ?, ?, ?)"
				perform_update(conn, booking_query, Array((booking_id,Types.VARCHAR),(new Integer(seat_id),Types.INTEGER),(gender,Types.VARCHAR),(first_name,Types.VARCHAR),(surname,Types.VARCHAR)))

				send_reply(out, "S" + booking_id)
			}
			else
			{
				// FN means the flight exists but has no free seat of that class; ERRNR means no
				// flight matched the date and code.
				send_error(out, "FN", "No Seat Available")
			}
			rs2.close()
		}
		else
		{
			send_error(out, "ERRNR", "No Seat Found")
		}		
		rs1.close()
	}

	// Books a reservation made using the HOLD command. Associated with the BOOK keyword.
	def book(conn: Connection, out: PrintWriter, code: String)
	{
		println("BOOK: <<" + code + ">>")

		// The code is the 32-character id that HOLD returned after its leading "S".
		if(code.length != 32)
		{
			send_error(out, "ERRIM", "Invalid input code")
			return
		}

		// See if the reservation was made
		val query = "SELECT hold FROM Booking WHERE id = ?"
		val rs = perform_query(conn, query, Array((code,Types.VARCHAR)))
		if(rs.next())
		{
			// See if the reservation was a hold
			if( rs.getBoolean("hold") )
			{
				rs.close()
				// Book the flight
				val update = "UPDATE Booking SET hold = 'false' WHERE id = ?"
				perform_update(conn, update, Array((code,Types.VARCHAR)))

				// Create a reply to the client
				val final_query = "SELECT B.first_name, B.surname, B.gender, S.price, S.seat_type, F.date, T.code, T.departure, T.duration FROM Booking B, Seat S, Flight F, FlightTemplate T WHERE B.id = ? AND B.seat_id = S.id AND S.flight_id = F.id AND F.template_id = T.id"
				val rs3 = perform_query(conn, final_query, Array((code,Types.VARCHAR)))		
	
				if(rs3.next())
				{
					val first_name = rs3.getString("B.first_name")
					val surname = rs3.getString("B.surname")
					val gender = rs3.getString("B.gender")
					val price = String.format("%05d", int2Integer(rs3.getInt("S.price")))
					val date = rs3.getString("F.date")
					val fcode = rs3.getString("T.code")
					val seat_type = rs3.getString("S.seat_type")
					val departure_time = rs3.getString("T.departure").take(5)
					val duration = rs3.getString("T.duration").take(5)
					rs3.close()

					// Reply layout: S, date (10), departure time (5), duration (5), flight code,
					// seat type, gender, first name, surname and price (5 digits).
					send_reply(out, "S" + date + departure_time + duration + fcode + seat_type + gender + first_name + surname + price)
					return
				}
			
				rs3.close()
				send_error(out, "ERRXX", "Serious problem")
				return	
			}

			rs.close()
			send_reply(out, "FA")
			return
		}

		rs.close()
		send_reply(out, "FN")
	}

	// Cancels a existing reservation in the database. Associated with the CANCEL keyword. After a reservation has been
	// made it can only be canceled for 24 hours.
	def cancel(conn: Connection, out: PrintWriter, code: String) 
	{
		println("CANCEL: <<" + code + ">>")
		if(code.length != 32)
		{
			send_error(out, "ERRIM", "Invalid input code")
			return
		}

		val query = "SELECT id, booking_time FROM Booking WHERE id = ?"
		val rs = perform_query(conn, query, Array((code,Types.VARCHAR)))
		if(rs.next())
		{
			val booking_time = new DateTime(rs.getTimestamp("booking_time"))
			// A booking made more than 24 hours ago cannot be cancelled and gets FX; otherwise the
			// row is deleted whatever its hold state.
			if(booking_time.plusDays(1).isBeforeNow)
			{
				send_reply(out, "FX")
			}
			else
			{
				perform_update(conn, "DELETE FROM Booking WHERE id = ?", Array((code,Types.VARCHAR)))
				send_reply(out, "S")			
			}
		}
		else {
			send_reply(out, "FN")
		}
		rs.close()
	}

	// Queries an existing reservation and returns it to the user
	def query(conn: Connection, out: PrintWriter, code: String)
	{
		println("QUERY: <<" + code + ">>")
		if(code.length != 32)
		{
			send_error(out, "ERRIM", "Invalid input code")
			return
		}	
		
		val q = "SELECT B.first_name, B.surname, B.gender, B.hold, S.price, S.seat_type, F.date, T.code, T.departure, T.duration FROM Booking B, Seat S, Flight F, FlightTemplate T WHERE B.id = ? AND B.seat_id = S.id AND S.flight_id = F.id AND F.template_id = T.id"
		val rs = perform_query(conn, q, Array((code,Types.VARCHAR)))
		
		if(rs.next())
		{
			val first_name = rs.getString("B.first_name")
			val surname = rs.getString("B.surname")
			val gender = rs.getString("B.gender")
			val price = String.format("%05d", int2Integer(rs.getInt("S.price")))
			val date = rs.getString("F.date")
			val fcode = rs.getString("T.code")
			val seat_type = rs.getString("S.seat_type")
			val held = rs.getBoolean("B.hold")
			val departure_time = rs.getString("T.departure").take(5)
			val duration = rs.getString("T.duration").take(5)

			// The leading H marks a booking still on hold and B a confirmed one; the rest matches
			// the BOOK reply.
			send_reply(out, (if(held) "H" else "B") + date + departure_time + duration + fcode + seat_type + gender + first_name + surname + price)
		}
		else
		{
			send_reply(out, "FN")
		}
		rs.close()
		
	}

	// Given a flight code, returns the source and destination for the given flight code.
	// Associated with the FLIGHT keyword.
	def flight(conn: Connection, out: PrintWriter, code: String)
	{
		println("FLIGHT: <<" + code + ">>")
		if(code.length != 6)
		{
			send_error(out, "ERRIM", "Invalid input code")
			return
		}

		val rs = perform_query(conn, "SELECT departure_id, arrival_id FROM Connection WHERE id IN (SELECT connection_id FROM FlightTemplate WHERE code=?)", Array((code,Types.VARCHAR)))

		if(rs.next())
		{
			val res = rs.getString("departure_id") + rs.getString("arrival_id")
			send_reply(out,res)
		}
		else
		{
			send_reply(out, "FN")
		}
		rs.close()
	}

	// Returns N if the regex pattern is not found in the given days. Otherwise returns Y.
	private def day(days: String, target: String) : String = 
	{
		// The target is compiled as a regex and matched anywhere in the days text, so "Mon"
		// matches any occurrence of those three letters.
		val day_exp = new Regex(target)
		val option = day_exp.findFirstIn(days)

		if(option == None)
		{
			return "N"
		} 

		return "Y"
	}

	// Returns all the days on which a flight with the given code is held. Associated with the WEEK DAYS command.
	def week_days(conn: Connection, out: PrintWriter, code: String) 
	{
		println("WEEK DAYS: <<" + code + ">>")
		if(code.length != 6)
		{
			send_error(out, "ERRIM", "Invalid input code")
			return
		}

		val rs = perform_query(conn, "SELECT days FROM FlightTemplate WHERE code=?", Array((code,Types.VARCHAR)))

		if(rs.next())
		{
			val days = rs.getString("days")
			// The order Sunday to Saturday gives one Y/N character per day; for example, "NYYYYYN"
			// means weekdays only.
			val res = day(days, "Sun") + day(days, "Mon") + day(days, "Tue") + day(days, "Wed") + day(days, "Thu")	+ day(days, "Fri") + day(days, "Sat")
			send_reply(out, res);
		}
		else
		{
			send_reply(out, "FN")
		}
		rs.close()
	}

	// Act is a function that is run when at the start of the program, it will create a new thread
	// for each incoming request and pass the request on to the correct function. The requests are matched based on
	// their first character.
	def act() 
	{
		loop
		{
			receive
			{
				case Echo(conn, socket) => 
				// Each connection is handled in its own actor so a slow client does not hold up
				// the receive loop; only one line is read and answered per connection.
				actor
				{
					try
					{
						val in: BufferedReader = socket.getInputStream()
						// The implicit wrappers above convert the raw socket streams into a reader and
						// a writer here.
						val out: PrintWriter = socket.getOutputStream()

						// Read the input
						val line = in.readLine()
					
						println("\nInput: " + line)

						// See if the input was not empty
						if(line != null && line.length != 0)
						{
							// Find the correct command and pass it along.			
							line(0) match
							{
								case 'V' => 
									version(out)
								case 'A' => 
									airlines(conn,out)
								case 'P' => 
									airports(conn,out)
								case 'D' => 
									destinations(conn, out, line.tail)
								case 'C' => 
									connections(conn, out, line.tail)
								case 'S' => 
									seats(conn, out, line.tail) 
								case 'H' => 
									hold(conn, out, line.tail)
								case 'B' => 
									book(conn, out, line.tail)
								case 'X' => 
									cancel(conn, out, line.tail)
								case 'Q' => 
									query(conn, out, line.tail)
								case 'F' =>
									flight(conn, out, line.tail)
								case 'W' => 
									week_days(conn, out, line.tail)
								case _ => 
									send_error(out, "ERRIM", "Invalid input code")
							}
						}
						else
						{
							send_error(out, "ERREC", "Empty input code")
						}

						// The PrintWriter buffers its output, so the reply must be flushed before the
						// socket is closed or the client receives nothing.
						out.flush();
					}
					// The socket is closed even when the request fails.
					finally
					{
						socket.close();
					}
				}
			}
		}
	}
}

object EchoServer 
{
  val p3 = "<PASSWORD_PART_3>"

  // Start the service
  Service.start

  // Socket for incoming connections
  val serverSocket = new ServerSocket(12111)

  // Purge old hold reservations
  def purge(conn: Connection)
  {
	// Query the database for all holds older than one week and delete them
	val query = "DELETE FROM Booking WHERE booking_time + INTERVAL 7 DAY < NOW() AND hold = 'true';"
	val statement = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)
	statement.executeUpdate(query)
	statement.close()
  }

  val p2 = "<PASSWORD_PART_2>"

  // Connects to the database and serves the requests arriving on port 12111
  def start(home: Boolean) 
  {
	val server = if (home) "localhost:3306" else "db.example:3306"
  	val user = if (home) "local-user" else "service-user"
  	val pass = if (home) "<LOCAL_PASSWORD>" else "<PASSWORD_PART_1>" + p2 + "<PASSWORD_PART_4>" + p3
  	val conn_str = "jdbc:mysql://" + server + "/AirlineDB?user=" + user + "&password=" + pass
  	val c = classOf[com.mysql.jdbc.Driver]
			
	// Try to create a connection to the database
	val conn: Connection = DriverManager.getConnection(conn_str)

	println("Adameus Server Started")

	// Clean up the database by removing old holds
	purge(conn)

	// Listen for incoming requests and pass them to the service
	while(true) 
	{
		println("Waiting for query")
		val clientSocket = serverSocket.accept()
		// Every request shares this single database connection.
		Service ! Echo(conn,clientSocket)
		println("Processed Query")
	}
  }
}

object Main {
	def main(args: Array[String]) 
	{
		// See if we need to connect to a server at home
		var home: Boolean = false
		for( s <- args ) 
		{
			if(s == "-h" || s == "-help")
			{
				println("Usage: java -jar Adameus.jar [-help|-home]")
				System.exit(0)
			}
			else if(s == "-home")
			{
				home = true
			}
			else {
				// Unknown options are reported but do not stop the server.
				println("Unknown option: '" + s + "'")
			}
		}
		
		// Start the server
		EchoServer.start(home)
	}
}
