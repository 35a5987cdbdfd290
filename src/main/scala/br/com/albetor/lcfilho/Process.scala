/*
 * Reads semicolon-separated crawler files for the dollar, Nasdaq and Ibovespa from the home
 * directory, drops header lines and parses the rows into DataFrames named after each header. The
 * dollar value from the first dollar row converts Ibovespa prices to dollars and Nasdaq prices to
 * reais. Both tables are written as JSON, named with the São Paulo date.
 */
package br.com.albetor.lcfilho

import org.apache.spark.sql.SparkSession
import java.time.{LocalDate, ZoneId}

object Process {
  def main(args: Array[String]){
  val spark = SparkSession
    .builder()
    .master("local")
    .appName("Process_Data_Spark")
    .getOrCreate()

    import spark.implicits._

    val home = System.getProperty("user.home")
    val file_dolar = spark.read.textFile("%s/crawler_dolar/dolar_*".format(home))
    val file_nasdaq = spark.read.textFile("%s/crawler_nasdaq/nasdaq_*".format(home))
    val file_ibov = spark.read.textFile("%s/crawler_ibov/ibov_*".format(home))

    // first() returns the first line of all the matched files together, and the filters below
    // remove every row equal to it, so a matching header in each file is also dropped.
    val header_nasdaq = file_nasdaq.first()
    val header = file_dolar.first()
    val header_ibov = file_ibov.first()

    val data = file_dolar.filter(row => row != header)
    val dados_nasdaq = file_nasdaq.filter(row => row != header_nasdaq)
    val dados_ibov = file_ibov.filter(row => row != header_ibov)

    val dataset= data.map(d => d.split(";"))
    val dadosdf = dataset.map(d => (d(0).toString, d(1).toDouble,d(2).toDouble,d(3).toString,d(4).toString)).toDF(header.split(";").toList:_*)

    val dataset1= dados_nasdaq.map(d => d.split(";"))
    // Thousands commas are removed before parsing, so "1,234.50" becomes 1234.5.
    var df_nasdaq = dataset1.map(d => (d(0).toString, d(1).replace(",","").toDouble,d(2).replace(",","").toDouble,d(3).replace(",","").toDouble,d(4).replace(",","").toDouble, d(5).toString, d(6).toString, d(7).toString)).toDF(header_nasdaq.split(";").toList:_*)

    val dataset2= dados_ibov.map(d => d.split(";"))
    var df_ibov = dataset2.map(d => (d(0).toString, d(1).replace(",","").toDouble,d(2).replace(",","").toDouble,d(3).replace(",","").toDouble,d(4).replace(",","").toDouble, d(5).toString, d(6).toString, d(7).toString)).toDF(header_ibov.split(";").toList:_*)

    // Dollar exchange rate taken from the first row of the dollar data
    val cotacao =  dadosdf.select($"value").collectAsList().get(0).get(0).toString

    // Dividing by the rate turns 120.0 reais at 5.0 into 24.0 dollars.
    df_ibov = df_ibov.withColumn("last_usd",df_ibov("last_rs")/cotacao).withColumn("high_usd",df_ibov("high_rs")/cotacao).withColumn("low_usd",df_ibov("low_rs")/cotacao)
    df_nasdaq = df_nasdaq.withColumn("last_rs",df_nasdaq("last_usd")*cotacao).withColumn("high_rs",df_nasdaq("high_usd")*cotacao).withColumn("low_rs",df_nasdaq("low_usd")*cotacao)

    val date = LocalDate.now(ZoneId.of("America/Sao_Paulo"))

    // write.json creates a directory with this name and fails if it already exists.
    df_nasdaq.write.json("%s/crawler_nasdaq/processados/nasdaq_%s.json".format(home, date))
    df_ibov.write.json("%s/crawler_ibov/processados/ibov_%s.json".format(home, date))

  }
}
