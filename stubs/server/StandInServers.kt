// Stand-in for the servers the app reaches, which can't be had here: the content servers
// (books-cdn.example: book zips; audio-cdn.example: banners; content.example: covers and article
// thumbnails) and the articles server (api.example, see ArticlesStandIn.kt). Not the real servers:
// their data is this folder's own (books/<id>.json, articles.json) and the images are plain
// solid colours. A JUnit RunListener, so surefire starts it once in the test JVM: HTTP on
// 127.0.0.1:80 and HTTPS on 127.0.0.1:443, routed on the Host header; the JVM's hosts file
// (hosts) points the names here and make-tls.sh makes the certificate.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StandInServers : RunListener() {

    override fun testRunStarted(description: Description?) {
        start()
    }

    companion object {
        private var started = false
        private val dataDir = File(System.getProperty("standin.data", "stubs/server"))
        private val articles by lazy { ArticlesStandIn(File(dataDir, "articles.json")) }

        private val bookZip = Regex("/books/store/tamil/(\\d+)\\.zip")
        private val banner = Regex("/audio-book/tamil/(\\d+)/images/banner_\\1\\.png")
        private val cover = Regex("/books/store/tamil/(\\d+)\\.png")
        private val thumbnail = Regex("/articles/images/(\\d+)\\.png")

        @Synchronized
        fun start() {
            if (started) return
            val password = "stand-in".toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12")
            FileInputStream(System.getProperty("standin.keystore")).use { keyStore.load(it, password) }
            val keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keyStore, password) }
            val sslContext = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keyManagers.keyManagers, null, null) }
            // Made before any test runs: the first one made under Robolectric's Conscrypt fails.
            sslContext.createSSLEngine()

            HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0).serve()
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(sslContext)
            }.serve()
            started = true
        }

        private fun HttpServer.serve() {
            createContext("/") { exchange ->
                try {
                    val (code, type, body) = try {
                        route(exchange)
                    } catch (e: Exception) {
                        Triple(400, "text/plain", e.toString().toByteArray())
                    }
                    exchange.responseHeaders.add("Content-Type", type)
                    exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
                    if (body.isNotEmpty()) exchange.responseBody.write(body)
                } finally {
                    exchange.close()
                }
            }
            executor = Executors.newCachedThreadPool()
            start()
        }

        private val notFound = Triple(404, "text/plain", ByteArray(0))

        private fun route(exchange: HttpExchange): Triple<Int, String, ByteArray> {
            val host = exchange.requestHeaders.getFirst("Host").substringBefore(':')
            val path = exchange.requestURI.path
            val json = "application/json; charset=utf-8"
            return when (host) {
                "api.example" -> {
                    val request = exchange.requestBody.readBytes().decodeToString()
                    when (path) {
                        "/articles/list" -> Triple(200, json, articles.list(request).toByteArray())
                        "/articles/view" -> articles.view(request)?.let { Triple(200, json, it.toByteArray()) } ?: notFound
                        else -> notFound
                    }
                }
                "books-cdn.example" -> bookZip.matchEntire(path)?.let { book(it)?.let { file -> Triple(200, "application/zip", zip(file)) } } ?: notFound
                "audio-cdn.example" -> banner.matchEntire(path)?.let { bookImage(it, 720, 400) } ?: notFound
                "content.example" -> cover.matchEntire(path)?.let { bookImage(it, 256, 256) }
                    ?: thumbnail.matchEntire(path)?.let { Triple(200, "image/png", png(it.groupValues[1].toInt(), 160, 120)) }
                    ?: notFound
                else -> notFound
            }
        }

        private fun book(match: MatchResult) = File(dataDir, "books/${match.groupValues[1]}.json").takeIf { it.exists() }

        private fun bookImage(match: MatchResult, width: Int, height: Int) =
            book(match)?.let { Triple(200, "image/png", png(match.groupValues[1].toInt(), width, height)) }

        private fun zip(bookFile: File): ByteArray {
            val bytes = ByteArrayOutputStream()
            ZipOutputStream(bytes).use { zip ->
                zip.putNextEntry(ZipEntry(bookFile.name))
                zip.write(bookFile.readBytes())
                zip.closeEntry()
            }
            return bytes.toByteArray()
        }

        /** A solid image whose colour follows the id, so different ids look different. */
        private fun png(id: Int, width: Int, height: Int): ByteArray {
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply {
                color = Color.getHSBColor((id * 0.17f) % 1f, 0.6f, 0.8f)
                fillRect(0, 0, width, height)
                dispose()
            }
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
    }
}
