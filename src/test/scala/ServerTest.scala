/*
 * These JUnit tests reset AirlineDB to a fixed set of airlines, airports, two flights on one date,
 * their seats and two stored holds. They then start Main with -home in a daemon thread and check
 * the server's reply to each one-letter request. start_server must finish before any test runs,
 * because every test relies on its rows and on the server answering on port 12111. The tests share
 * that database, so holds placed on SN3581 economy by several tests draw from the same six seats,
 * while the concurrent test uses only SN3583 economy.
 */
import java.io.PrintWriter
import java.net.{ConnectException, Socket}
import java.sql.{DriverManager, Timestamp}
import org.junit.Assert._
import org.junit.{BeforeClass, Test}
import scala.io.Source

// Runs the server as its users do (Main with -home) against the local AirlineDB and sends it one line per connection.
object ServerTest
{
	val date = "2027-01-04"
	/**
	 * old_hold is stored eight days back so the start purge removes it, recent_hold two days back
	 * so it survives the purge but is too old to cancel, and unknown is never stored.
	 */
	val old_hold = "a" * 32
	val recent_hold = "b" * 32
	val unknown = "c" * 32
	// First name (15) and surname (20) of the holds the tests place
	val names = "John           Doe                 "

	// Sends one line to the server (none for null), ends its output and returns the lines of its reply
	def send(line: String): List[String] =
	{
		val socket = new Socket("localhost", 12111)
		// With this timeout, a server that never answers makes the read throw after ten seconds
		// instead of hanging the test.
		socket.setSoTimeout(10000)
		val out = new PrintWriter(socket.getOutputStream(), true)
		if (line != null) out.println(line)
		// Closing only the output side tells the server the request is complete, and getLines then
		// reads until the server closes the connection.
		socket.shutdownOutput()
		val reply = Source.fromInputStream(socket.getInputStream()).getLines().toList
		socket.close()
		reply
	}

	// Places a hold on an economy seat of SN3581 and returns its booking id
	def new_hold(): String = send("H" + date + "SN3581EM" + names).head.tail

	/**
	 * Each row becomes its own INSERT with one placeholder per value, so rows of a table may
	 * differ in length.
	 */
	private def insert(conn: java.sql.Connection, table: String, rows: Seq[Any]*)
	{
		for (row <- rows)
		{
			val statement = conn.prepareStatement("INSERT INTO " + table + " VALUES (" + row.map(_ => "?").mkString(",") + ")")
			for ((value, i) <- row.zipWithIndex)
				// JDBC parameters count from 1, and the cast boxes Int values for setObject.
				statement.setObject(i + 1, value.asInstanceOf[AnyRef])
			statement.executeUpdate()
		}
	}

	@BeforeClass def start_server()
	{
		val conn = DriverManager.getConnection("jdbc:mysql://localhost:3306/AirlineDB?user=local-user&password=<LOCAL_PASSWORD>")
		// Tables are emptied in this order because referring rows go first, e.g. Booking, whose
		// rows name seat ids, before Seat.
		for (table <- List("Booking", "Seat", "Flight", "FlightTemplate", "Connection", "Airport", "City", "Country", "Airline"))
			conn.createStatement().executeUpdate("DELETE FROM " + table)
		insert(conn, "Airline", Seq("SN", "Brussels Airlines"), Seq("KL", "KLM"))
		insert(conn, "Country", Seq(1, "Belgium"), Seq(2, "France"))
		insert(conn, "City", Seq(1, "Brussels", 1), Seq(2, "Paris", 2), Seq(3, "Nice", 2))
		insert(conn, "Airport", Seq("BRU", 1), Seq("CDG", 2), Seq("NCE", 3))
		insert(conn, "Connection", Seq(1, "BRU", "CDG"), Seq(2, "BRU", "NCE"))
		insert(conn, "FlightTemplate", Seq(1, "SN3581", 1, "09:30:00", "01:05:00", "Mon Tue Wed Thu Fri"),
			Seq(2, "SN3583", 1, "18:00:00", "01:10:00", "Sun Sat"))
		insert(conn, "Flight", Seq(1, 1, date), Seq(2, 2, date))
		// Six economy seats and a single first class seat on SN3581, two business and two economy seats on SN3583
		insert(conn, "Seat", (1 to 6).map(id => Seq(id, 1, "E", 120)) ++ Seq(Seq(7, 1, "F", 450), Seq(8, 2, "B", 300), Seq(9, 2, "B", 300),
			Seq(10, 2, "E", 90), Seq(11, 2, "E", 90)): _*)
		// A day in milliseconds: 24 * 3600 * 1000 = 86400000, so 8 * day puts old_hold 691200000
		// ms in the past.
		val day = 24L * 3600 * 1000
		insert(conn, "Booking", Seq(old_hold, 1, new Timestamp(System.currentTimeMillis - 8 * day), "true", "M", "Old            ", "Hold                "),
			Seq(recent_hold, 7, new Timestamp(System.currentTimeMillis - 2 * day), "true", "F", "Ann            ", "Smith               "))
		conn.close()

		val server = new Thread(new Runnable { def run() { Main.main(Array("-home")) } })
		server.setDaemon(true)
		server.start()
		// Connections are only answered once the start has purged the old holds
		var tries = 0
		// Sending V ends the loop on success, and each refused connection waits 200 ms, for at
		// most 100 retries (about 20 seconds) before the exception fails the setup.
		while (try { send("V"); false } catch { case e: ConnectException if tries < 100 => tries += 1; Thread.sleep(200); true }) {}
	}
}

class ServerTest
{
	import ServerTest._

	@Test def start_purges_holds_older_than_a_week()
	{
		assertEquals(List("FN"), send("Q" + old_hold))
		// The surviving hold reads back as first class at 00450, the price of seat 7.
		assertEquals(List("H" + date + "09:3001:05SN3581FFAnn            Smith               00450"), send("Q" + recent_hold))
	}

	@Test def usage_reports_unknown_options_and_exits()
	{
		val java = System.getProperty("java.home") + "/bin/java"
		val process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "Main", "-x", "-help").start()
		val output = Source.fromInputStream(process.getInputStream()).getLines().toList
		// Main exits with status 0 even after an unknown option, printing that option and then the
		// usage.
		assertEquals(0, process.waitFor())
		assertEquals(List("Unknown option: '-x'", "Usage: java -jar Adameus.jar [-help|-home]"), output)
	}

	@Test def version() { assertEquals(List("0.7       "), send("V")) }

	@Test def airlines() { assertEquals(List("KLKLM", "SNBrussels Airlines"), send("A").sorted) }

	@Test def airports()
	{
		assertEquals(List("BRUBrussels            Belgium             ", "CDGParis               France              ",
			"NCENice                France              "), send("P").sorted)
	}

	@Test def destinations() { assertEquals(List("CDG", "NCE"), send("DBRU").sorted) }

	@Test def connections() { assertEquals(List("SN358109:3001:05", "SN358318:0001:10"), send("CBRUCDG" + date).sorted) }

	/**
	 * The concurrent test holds only economy seats of SN3583, so its two business seats stay free
	 * whichever test runs first.
	 */
	@Test def seats() { assertEquals(List("00200300"), send("S" + date + "SN3583B")) }

	@Test def hold_is_stored_as_hold()
	{
		val id = new_hold()
		assertTrue(id, id.matches("[0-9a-f]{32}"))
		assertEquals(List("H" + date + "09:3001:05SN3581EM" + names + "00120"), send("Q" + id))
	}

	@Test def concurrent_holds_take_each_seat_once()
	{
		// Twenty clients ask at once for the two economy seats of SN3583, and only two may get one
		val replies = new Array[String](20)
		val clients = (0 until 20).map(i => new Thread(new Runnable { def run() { replies(i) = send("H" + date + "SN3583EM" + names).head.take(1) } }))
		clients.foreach(_.start())
		clients.foreach(_.join())
		// Sorting puts the eighteen F replies before the two S replies, whatever order the threads
		// finished in.
		assertEquals(List.fill(18)("F") ++ List("S", "S"), replies.toList.sorted)
	}

	@Test def book_confirms_a_hold_once()
	{
		val id = new_hold()
		val booking = date + "09:3001:05SN3581EM" + names + "00120"
		assertEquals(List("S" + booking), send("B" + id))
		// A hold already confirmed cannot be booked again and gives FA.
		assertEquals(List("FA"), send("B" + id))
		assertEquals(List("B" + booking), send("Q" + id))
	}

	@Test def cancel_deletes_a_recent_booking()
	{
		val id = new_hold()
		assertEquals(List("S"), send("X" + id))
		assertEquals(List("FN"), send("Q" + id))
	}

	/**
	 * recent_hold stays stored after this failed cancel, so the purge test can still read it in
	 * either test order.
	 */
	@Test def cancel_of_a_booking_older_than_a_day() { assertEquals(List("FX"), send("X" + recent_hold)) }

	@Test def flight() { assertEquals(List("BRUCDG"), send("FSN3581")) }

	/**
	 * Mon to Fri give Y from the second letter on, so the days start with Sunday.
	 */
	@Test def week_days() { assertEquals(List("NYYYYYN"), send("WSN3581")) }

	@Test def other_lines()
	{
		assertEquals(List("ERRIM"), send("Z"))
		// An empty line and no line at all give the same ERREC reply.
		assertEquals(List("ERREC"), send(""))
		assertEquals(List("ERREC"), send(null))
	}

	@Test def wrong_length_gives_ERRIM()
	{
		// Each line lacks its last field or is a few characters short.
		for (line <- List("DBR", "CBRUCDG", "S" + date, "H" + date + "SN3581EM", "B12", "X12", "Q12", "FSN35", "WSN35"))
			assertEquals(line, List("ERRIM"), send(line))
	}

	@Test def hold_errors()
	{
		assertEquals(List("ERRIM"), send("H" + date + "SN3581XM" + names))
		assertEquals(List("ERRIM"), send("H" + date + "SN3581EX" + names))
		// The only first class seat, 7, is already held by recent_hold, so the hold fails with FN.
		assertEquals(List("FN"), send("H" + date + "SN3581FM" + names))
		// No Flight row exists for 2027-01-05, which gives ERRNR rather than FN.
		assertEquals(List("ERRNR"), send("H2027-01-05SN3581EM" + names))
	}

	@Test def seats_without_flight() { assertEquals(List("ERRNR"), send("S2027-01-05SN3581E")) }

	@Test def unknown_codes_give_FN()
	{
		for (line <- List("B" + unknown, "X" + unknown, "Q" + unknown, "FXX1234", "WXX1234"))
			assertEquals(line, List("FN"), send(line))
	}

	@Test def md5_sum() { assertEquals("900150983cd24fb0d6963f7d28e17f72", Service.md5SumString("abc".getBytes("UTF-8"))) }
}
