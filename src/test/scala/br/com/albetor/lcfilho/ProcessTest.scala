/*
 * End-to-end tests of Process.main: each run writes semicolon-separated crawler inputs under a
 * temporary home, points user.home there, runs the job, then reads the dated JSON outputs back
 * through the active Spark session. The tests cover currency conversion, a repeated same-day run
 * failing without changing files, and an unparseable price aborting the run.
 */
package br.com.albetor.lcfilho

import org.apache.spark.sql.{Row, SparkSession}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.{Files, Path}
import java.time.{LocalDate, ZoneId}
import scala.collection.JavaConverters._

class ProcessTest {

  def write(home: Path, file: String, lines: String*): Unit = {
    Files.createDirectories(home.resolve(file).getParent)
    Files.write(home.resolve(file), lines.asJava)
  }

  def run(home: Path, nasdaq_price: String): Unit = {
    val nasdaq = "name;last_usd;high_usd;low_usd;vol;a;b;c"
    val ibov = "name;last_rs;high_rs;low_rs;vol;a;b;c"
    // The file holds two USD rows, 5.0 and 6.0, and the assertions expect a rate of 5.0.
    write(home, "crawler_dolar/dolar_1", "name;value;chg;a;b", "USD;5.0;0;a;b", "USD;6.0;0;a;b")
    write(home, "crawler_nasdaq/nasdaq_1", nasdaq, s"N1;$nasdaq_price;1,240;1,200;0;a;b;c")
    write(home, "crawler_nasdaq/nasdaq_2", nasdaq, "N2;400.5;410;390;0;a;b;c")
    write(home, "crawler_ibov/ibov_1", ibov, "I1;120000;121000;119000;0;a;b;c")
    write(home, "crawler_ibov/ibov_2", ibov, "I2;60000;61000;59000;0;a;b;c")
    // This sets a JVM-wide property, so it must come before Process.main.
    System.setProperty("user.home", home.toString)
    Process.main(Array())
  }

  def output(home: Path, name: String): Array[Row] = {
    // The output name carries today's date in the Sao Paulo zone.
    val date = LocalDate.now(ZoneId.of("America/Sao_Paulo"))
    SparkSession.active.read.json(s"$home/crawler_$name/processados/${name}_$date.json").collect()
  }

  def assertConverted(rows: Array[Row], names: Set[String], from: String, to: String, f: Double => Double): Unit = {
    assertEquals(names, rows.map(_.getAs[String]("name")).toSet)
    for (r <- rows; c <- Seq("last", "high", "low"))
      assertEquals(f(r.getAs[Double](c + from)), r.getAs[Double](c + to), 1e-9)
  }

  @Test
  def convertsNasdaqToReaisAndIbovToDollars(@TempDir home: Path): Unit = {
    run(home, "1,234.50")
    val nasdaq = output(home, "nasdaq")
    assertConverted(nasdaq, Set("N1", "N2"), "_usd", "_rs", _ * 5.0)
    // This checks that "1,234.50" is read as 1234.5 with the thousands comma dropped: 1234.5 × 5.0
    // = 6172.5.
    assertTrue(nasdaq.exists(_.getAs[Double]("last_rs") == 6172.5))
    assertConverted(output(home, "ibov"), Set("I1", "I2"), "_rs", "_usd", _ / 5.0)
  }

  @Test
  def secondRunOnTheSameDayFailsAndKeepsTheFirstOutput(@TempDir home: Path): Unit = {
    run(home, "100")
    // This is a def, so each use walks the tree again and returns sorted paths with file bytes.
    def files = Files.walk(home).iterator.asScala.toList.sorted
      .map(p => p -> (if (Files.isRegularFile(p)) Files.readAllBytes(p).toList else Nil))
    val before = files
    val e = assertThrows(classOf[Exception], () => run(home, "100"))
    assertTrue(e.getMessage.contains("already exists"), e.getMessage)
    assertEquals(before, files)
  }

  @Test
  def nonNumericPriceFailsTheRun(@TempDir home: Path): Unit = {
    val e = assertThrows(classOf[Exception], () => run(home, "n/a"))
    // "n/a" cannot be parsed, and the message must name NumberFormatException.
    assertTrue(e.getMessage.contains("NumberFormatException"), e.getMessage)
  }
}
