/*
 * Fetches account status, categories, catalogs, programme guides and item details from a
 * provider's player_api.php and xmltv.php endpoints over HTTP GET, and builds playback URLs from
 * the same credentials. Public suspend methods move to the IO dispatcher, then call request, which
 * requestObject and requestArray wrap to turn the body into org.json values that each method maps
 * into model objects. fullEpg does not use request; it streams a large XML guide through a pull
 * parser. No state is kept between calls: each request opens and disconnects its own connection
 * and carries the username and password in the query, so no call order is required.
 */
package tv.seldevo.nativeplayer.data

import android.os.SystemClock
import android.util.Base64
import android.util.Xml

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

import tv.seldevo.nativeplayer.BuildConfig
import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.Episode
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.MovieDetail
import tv.seldevo.nativeplayer.model.SeasonInfo
import tv.seldevo.nativeplayer.model.SeriesDetail
import tv.seldevo.nativeplayer.model.SessionInfo

/**
 * Holds no fields, so one instance can serve concurrent coroutines; the URL-building methods do no
 * network work and can run on any thread.
 */
class XtreamRepository {
    /**
     * Uses a request with no action parameter, which returns the account record under user_info.
     */
    suspend fun authenticate(credentials: Credentials): SessionInfo = withContext(Dispatchers.IO) {
        val root = requestObject(credentials, action = null)
        val info = root.optJSONObject("user_info") ?: throw IllegalStateException("Provider did not return user_info")
        // Only an auth value of exactly 1 counts as accepted; a missing field defaults to 0 and is
        // rejected with IllegalArgumentException, separate from the IllegalStateException for a
        // missing user_info.
        val auth = info.optInt("auth", 0)
        if (auth != 1) throw IllegalArgumentException("Provider rejected the username/password")
        // The connection counts are read as strings and then parsed, so both numeric and quoted
        // JSON values work; non-numeric text becomes 0.
        SessionInfo(
            username = info.optString("username", credentials.username),
            status = info.optString("status", "Active"),
            expiration = info.optString("exp_date", ""),
            maxConnections = info.optString("max_connections", "0").toIntOrNull() ?: 0,
            activeConnections = info.optString("active_cons", "0").toIntOrNull() ?: 0
        )
    }

    suspend fun categories(credentials: Credentials, type: ContentType): List<Category> = withContext(Dispatchers.IO) {
        val action = when (type) {
            ContentType.LIVE -> "get_live_categories"
            ContentType.MOVIE -> "get_vod_categories"
            ContentType.SERIES -> "get_series_categories"
            // Episodes have no category list, so this returns early without any network call.
            ContentType.EPISODE -> return@withContext emptyList()
        }
        val arr = requestArray(credentials, action)
        buildList {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                // Entries that are not JSON objects are skipped, and a missing category_name
                // becomes "Other".
                add(Category(item.optString("category_id"), item.optString("category_name", "Other")))
            }
        }
    }

    /** The live, movie and series categories, by type. */
    suspend fun loadCategories(credentials: Credentials): Map<ContentType, List<Category>> =
        listOf(ContentType.LIVE, ContentType.MOVIE, ContentType.SERIES).associateWith { categories(credentials, it) }

    suspend fun catalog(credentials: Credentials, type: ContentType, categoryId: String? = null): List<MediaEntry> = withContext(Dispatchers.IO) {
        val action = when (type) {
            ContentType.LIVE -> "get_live_streams"
            ContentType.MOVIE -> "get_vod_streams"
            ContentType.SERIES -> "get_series"
            ContentType.EPISODE -> return@withContext emptyList()
        }
        // The category filter is only sent when a non-blank id is given; otherwise the provider
        // returns the whole catalog for the type.
        val params = if (categoryId.isNullOrBlank()) emptyMap() else mapOf("category_id" to categoryId)
        val arr = requestArray(credentials, action, params)
        buildList {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                // Series are keyed by series_id and all other types by stream_id; entries without
                // an id are dropped, so they can never produce a stream URL.
                val id = if (type == ContentType.SERIES) item.optString("series_id") else item.optString("stream_id")
                if (id.isBlank()) continue
                add(
                    MediaEntry(
                        id = id,
                        type = type,
                        name = item.optString("name", "Untitled"),
                        categoryId = item.optString("category_id").ifBlank { categoryId.orEmpty() },
                        image = if (type == ContentType.SERIES) item.optString("cover") else item.optString("stream_icon"),
                        extension = item.optString("container_extension"),
                        epgChannelId = item.optString("epg_channel_id"),
                        number = item.optInt("num", 0),
                        rating = item.optString("rating").clean(),
                        year = item.optString("year").clean(),
                        plot = item.optString("plot").clean(),
                        directSource = item.optString("direct_source"),
                        addedEpoch = item.optString("added").toLongOrNull() ?: 0L
                    )
                )
            }
        }
    }

    /**
     * Requests the provider's short guide for one stream, limited to limit entries, with the limit
     * sent as a query string value.
     */
    suspend fun epg(credentials: Credentials, streamId: String, limit: Int = 8): List<EpgProgram> = withContext(Dispatchers.IO) {
        val root = requestObject(credentials, "get_short_epg", mapOf("stream_id" to streamId, "limit" to limit.toString()))
        val arr = root.optJSONArray("epg_listings") ?: JSONArray()
        buildList {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val start = item.optLong("start_timestamp", 0)
                // Uses stop_timestamp and falls back to end_timestamp, so either field name works.
                val stop = item.optLong("stop_timestamp", item.optLong("end_timestamp", 0))
                // Drops entries with no start time or a non-positive duration, so every returned
                // program has endEpoch greater than startEpoch.
                if (start <= 0 || stop <= start) continue
                add(
                    EpgProgram(
                        title = decodeMaybeBase64(item.optString("title")).take(180),
                        description = decodeMaybeBase64(item.optString("description")).take(600),
                        startEpoch = start,
                        endEpoch = stop
                    )
                )
            }
        }
    }

    /**
     * Downloads the whole XMLTV guide and keeps only programmes for the given channels that
     * overlap the window from pastHours ago to futureHours ahead, keyed by each MediaEntry id.
     * Parsing is streaming, so memory grows with the kept programmes rather than the file size.
     */
    suspend fun fullEpg(
        credentials: Credentials,
        channels: List<MediaEntry>,
        pastHours: Int = 4,
        futureHours: Int = 24,
        maxWorkMillis: Long? = null
    ): Map<String, List<EpgProgram>> = withContext(Dispatchers.IO) {
        // Several entries can share one guide channel id, so entries are grouped by the trimmed id
        // and a matching programme is later copied to every entry in the group.
        val requested = channels
            .filter { it.epgChannelId.isNotBlank() }
            .groupBy { it.epgChannelId.trim() }
        if (requested.isEmpty()) {
            return@withContext emptyMap()
        }

        val base = normalizeBase(credentials.serverUrl)
        val query = "username=${enc(credentials.username)}&password=${enc(credentials.password)}"
        val url = URL("$base/xmltv.php?$query")

        val startedAt = SystemClock.elapsedRealtime()
        // A budget is raised to at least 1.5 s; for example 500 ms gives a deadline 1500 ms after
        // startedAt, while no budget means no deadline.
        val hardDeadline = maxWorkMillis?.let { startedAt + maxOf(it, 1_500L) }
        // With a budget, connect and read timeouts both follow it, clamped to 2 s to 12 s (30000
        // gives 12000, 500 gives 2000); without one they are 12 s and 90 s.
        val startupTimeout = maxWorkMillis?.coerceIn(2_000L, 12_000L)?.toInt()

        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = startupTimeout ?: 12_000
            readTimeout = startupTimeout ?: 90_000
            useCaches = true
            setRequestProperty("Accept", "application/xml,text/xml,*/*")
            setRequestProperty("User-Agent", "SeldeVo-Native/${BuildConfig.VERSION_NAME} AndroidTV")
        }

        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IllegalStateException("Provider XMLTV returned HTTP $code")
            }

            // Times are compared in Unix seconds; with the defaults the window is now minus 14400
            // s to now plus 86400 s.
            val nowSecond = System.currentTimeMillis() / 1000L
            val earliestSecond = nowSecond - pastHours * 3_600L
            val latestSecond = nowSecond + futureHours * 3_600L
            val result = mutableMapOf<String, MutableList<EpgProgram>>()

            connection.inputStream.buffered().use { stream ->
                val parser = Xml.newPullParser().apply { setInput(stream, null) }
                var inProgramme = false
                var epgChannelId = ""
                var startEpoch = 0L
                var stopEpoch = 0L
                var relevant = false
                var title = ""
                var description = ""
                var eventsSinceCheck = 0

                while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                    // Because the infix and binds tighter than ==, the clock is read only when the
                    // count before the increment is a multiple of 512, starting with the first
                    // event, which keeps elapsedRealtime calls rare in a long guide.
                    if (eventsSinceCheck++ and 0x1ff == 0 && hardDeadline != null && SystemClock.elapsedRealtime() >= hardDeadline) {
                        throw SocketTimeoutException("XMLTV startup budget exceeded")
                    }
                    // After the increment the count is tested against a 2048 mask, so the yield
                    // happens every 2048 events.
                    if (eventsSinceCheck and 0x7ff == 0) {
                        // Yield periodically while parsing large guides.
                        Thread.yield()
                    }

                    when (parser.eventType) {
                        XmlPullParser.START_TAG -> when (parser.name) {
                            "programme" -> {
                                inProgramme = true
                                epgChannelId = parser.getAttributeValue(null, "channel").orEmpty().trim()
                                startEpoch = parseXmlTvEpoch(parser.getAttributeValue(null, "start").orEmpty())
                                stopEpoch = parseXmlTvEpoch(parser.getAttributeValue(null, "stop").orEmpty())
                                // A programme counts only if its channel was requested, both times
                                // parsed, and it overlaps the window: it may start before the
                                // window as long as it stops inside or after it.
                                relevant = requested.containsKey(epgChannelId) &&
                                    startEpoch > 0L &&
                                    stopEpoch > startEpoch &&
                                    stopEpoch >= earliestSecond &&
                                    startEpoch <= latestSecond
                                // Text from the previous programme is cleared so a programme
                                // without a title or desc does not inherit one.
                                title = ""
                                description = ""
                            }
                            "title" -> if (inProgramme && relevant) title = parser.nextText().trim().take(180)
                            "desc" -> if (inProgramme && relevant) description = parser.nextText().trim().take(600)
                        }
                        XmlPullParser.END_TAG -> {
                            if (parser.name == "programme") {
                                if (relevant) {
                                    val program = EpgProgram(
                                        title = title.ifBlank { "Program" },
                                        description = description,
                                        startEpoch = startEpoch,
                                        endEpoch = stopEpoch
                                    )
                                    // The same EpgProgram instance is added to the list of every
                                    // entry sharing this channel id.
                                    requested[epgChannelId].orEmpty().forEach { media ->
                                        result.getOrPut(media.id) { mutableListOf() }.add(program)
                                    }
                                }
                                inProgramme = false
                                relevant = false
                            }
                        }
                    }
                    parser.next()
                }
            }

            // XMLTV order is not trusted, so each channel's list is sorted by start time; entries
            // with no kept programme are absent from the map rather than mapped to an empty list.
            result.mapValues { (_, programs) -> programs.sortedBy { it.startEpoch } }
        } finally {
            // Runs on success, HTTP error and deadline timeout alike, so the connection is
            // released however parsing ends.
            connection.disconnect()
        }
    }

    suspend fun movieDetail(credentials: Credentials, movie: MediaEntry): MovieDetail = withContext(Dispatchers.IO) {
        val root = requestObject(credentials, "get_vod_info", mapOf("vod_id" to movie.id))
        val info = root.optJSONObject("info") ?: JSONObject()
        val movieData = root.optJSONObject("movie_data") ?: JSONObject()
        // Provider fields win over what the catalog entry already had; firstNonBlank skips blank,
        // "null" and "n/a" values, and the extension falls back to "mp4" when nothing else is set.
        val enriched = movie.copy(
            image = firstNonBlank(info.optString("movie_image"), info.optString("cover_big"), info.optString("cover"), movieData.optString("stream_icon"), movie.image),
            year = firstNonBlank(info.optString("year"), info.optString("releasedate").take(4), info.optString("releaseDate").take(4), movie.year),
            plot = firstNonBlank(info.optString("plot"), info.optString("description"), info.optString("overview"), movie.plot),
            extension = firstNonBlank(movieData.optString("container_extension"), info.optString("container_extension"), movie.extension, "mp4"),
            directSource = firstNonBlank(movieData.optString("direct_source"), info.optString("direct_source"), movie.directSource),
            rating = firstNonBlank(info.optString("rating"), info.optString("rating_5based"), info.optString("imdb_rating"), movie.rating)
        )
        MovieDetail(
            movie = enriched,
            plot = enriched.plot,
            backdrop = info.optJSONArray("backdrop_path")?.optString(0).orEmpty(),
            genre = firstNonBlank(info.optString("genre"), info.optString("genres")),
            cast = firstNonBlank(info.optString("cast"), info.optString("actors"), info.optString("actor")),
            director = firstNonBlank(info.optString("director"), info.optString("directors")),
            releaseDate = firstNonBlank(info.optString("releasedate"), info.optString("releaseDate"), info.optString("date_added")),
            duration = firstNonBlank(info.optString("duration"), info.optString("duration_secs").takeIf { it.isNotBlank() }?.secondsToDuration().orEmpty()),
            rating = enriched.rating
        )
    }

    suspend fun seriesDetail(credentials: Credentials, series: MediaEntry): SeriesDetail = withContext(Dispatchers.IO) {
        val root = requestObject(credentials, "get_series_info", mapOf("series_id" to series.id))
        val info = root.optJSONObject("info") ?: JSONObject()
        // Episodes come as an object keyed by season number; keys that are not integers are
        // skipped along with their episodes.
        val rawEpisodes = root.optJSONObject("episodes") ?: JSONObject()
        val episodes = mutableMapOf<Int, List<Episode>>()
        val keys = rawEpisodes.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val season = key.toIntOrNull() ?: continue
            val arr = rawEpisodes.optJSONArray(key) ?: continue
            episodes[season] = buildList {
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val episodeInfo = item.optJSONObject("info") ?: JSONObject()
                    val id = item.optString("id")
                    if (id.isBlank()) continue
                    add(
                        Episode(
                            id = id,
                            seriesId = series.id,
                            season = season,
                            episodeNumber = item.optInt("episode_num", i + 1),
                            name = item.optString("title", "Episode ${i + 1}"),
                            extension = item.optString("container_extension", "mp4"),
                            image = firstNonBlank(episodeInfo.optString("movie_image"), episodeInfo.optString("cover_big"), episodeInfo.optString("cover")),
                            plot = episodeInfo.optString("plot"),
                            duration = episodeInfo.optString("duration"),
                            releaseDate = firstNonBlank(episodeInfo.optString("releasedate"), episodeInfo.optString("releaseDate"))
                        )
                    )
                }
            }
        }

        // Built after episodes so a season without episode_count can take the number of parsed
        // episodes instead.
        val seasonInfo = mutableMapOf<Int, SeasonInfo>()
        root.optJSONArray("seasons")?.let { seasons ->
            for (i in 0 until seasons.length()) {
                val season = seasons.optJSONObject(i) ?: continue
                // The number is read from season_number, then season, then the array position plus
                // one; a value of 0 or less is skipped here.
                val number = season.optInt("season_number", season.optInt("season", i + 1))
                if (number <= 0) continue
                seasonInfo[number] = SeasonInfo(
                    seasonNumber = number,
                    name = firstNonBlank(season.optString("name"), "Season $number"),
                    overview = firstNonBlank(season.optString("overview"), season.optString("plot"), season.optString("description")),
                    airDate = firstNonBlank(season.optString("air_date"), season.optString("releaseDate"), season.optString("releasedate")),
                    episodeCount = season.optInt("episode_count", episodes[number]?.size ?: 0)
                )
            }
        }
        // Every season that has episodes gets an entry, including one the loop above skipped, such
        // as a season 0 of specials that only appears as an episodes key.
        for ((season, list) in episodes) {
            if (!seasonInfo.containsKey(season)) {
                seasonInfo[season] = SeasonInfo(
                    seasonNumber = season,
                    name = "Season $season",
                    episodeCount = list.size
                )
            }
        }

        val enriched = series.copy(
            image = firstNonBlank(info.optString("cover"), series.image),
            plot = firstNonBlank(info.optString("plot"), info.optString("description"), info.optString("overview"), series.plot),
            rating = firstNonBlank(info.optString("rating"), info.optString("rating_5based"), series.rating),
            year = firstNonBlank(info.optString("year"), info.optString("releaseDate").take(4), series.year)
        )
        SeriesDetail(
            series = enriched,
            episodes = episodes,
            seasons = seasonInfo,
            plot = enriched.plot,
            backdrop = info.optJSONArray("backdrop_path")?.optString(0).orEmpty(),
            genre = firstNonBlank(info.optString("genre"), info.optString("genres")),
            cast = firstNonBlank(info.optString("cast"), info.optString("actors"), info.optString("actor")),
            director = firstNonBlank(info.optString("director"), info.optString("directors")),
            releaseDate = firstNonBlank(info.optString("releaseDate"), info.optString("releasedate")),
            rating = enriched.rating
        )
    }

    fun streamUrl(credentials: Credentials, item: MediaEntry, preferHlsLive: Boolean = false): String {
        // Returns the first candidate; a SERIES entry makes streamUrlCandidates throw, so this
        // throws too.
        return streamUrlCandidates(credentials, item, preferHlsLive).first()
    }

    /**
     * Returns URLs in preferred order with duplicates removed, for a player to try one after
     * another. Credentials go into path segments, so they are encoded with %20 for spaces instead
     * of a plus sign.
     */
    fun streamUrlCandidates(credentials: Credentials, item: MediaEntry, preferHlsLive: Boolean = false): List<String> {
        val base = normalizeBase(credentials.serverUrl)
        val username = encodePath(credentials.username)
        val password = encodePath(credentials.password)
        return when (item.type) {
            ContentType.LIVE -> {
                val extension = sanitizeExtension(item.extension).ifBlank { "ts" }
                // With preferHlsLive and a stored "ts" extension the list is m3u8 then ts; without
                // it, only ts.
                val candidates = if (preferHlsLive) listOf("m3u8", extension, "ts") else listOf(extension, "ts")
                candidates.distinct().map { "$base/live/$username/$password/${item.id}.$it" }
            }
            ContentType.MOVIE, ContentType.EPISODE -> {
                val segment = if (item.type == ContentType.MOVIE) "movie" else "series"
                val extension = sanitizeExtension(item.extension).ifBlank { "mp4" }
                // For a stored extension "mkv" the generated order is mkv, mp4, ts after removing
                // the duplicate.
                val generated = listOf(extension, "mp4", "mkv", "ts")
                    .distinct()
                    .map { "$base/$segment/$username/$password/${item.id}.$it" }
                // A provider direct link is only used if it is an absolute http or https URL, and
                // then it comes before all generated URLs.
                val providerDirect = item.directSource.trim()
                    .takeIf { it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true) }
                (listOfNotNull(providerDirect) + generated).distinct()
            }
            ContentType.SERIES -> throw IllegalArgumentException("Series containers are not directly playable")
        }
    }

    /**
     * Strips a leading dot, any query or fragment, and upper case, so ".MKV?x=1" becomes "mkv";
     * anything that is not 1 to 8 letters or digits becomes empty and the caller uses its default.
     */
    private fun sanitizeExtension(raw: String): String {
        val cleaned = raw.trim().removePrefix(".").substringBefore('?').substringBefore('#').lowercase(Locale.ROOT)
        return cleaned.takeIf { it.matches(Regex("[a-z0-9]{1,8}")) }.orEmpty()
    }

    /**
     * Marks the result as EPISODE so streamUrlCandidates builds its URLs under the series path
     * with the episode id.
     */
    fun episodeAsMedia(episode: Episode, seriesName: String = ""): MediaEntry = MediaEntry(
        id = episode.id,
        type = ContentType.EPISODE,
        name = episode.name,
        image = episode.image,
        extension = episode.extension,
        plot = episode.plot,
        seriesId = episode.seriesId,
        season = episode.season,
        episodeNumber = episode.episodeNumber,
        seriesName = seriesName
    )

    private fun requestArray(credentials: Credentials, action: String, params: Map<String, String> = emptyMap()): JSONArray {
        val text = request(credentials, action, params)
        // A top-level array is returned directly; otherwise an object is searched for a known
        // array key, and a body that is neither gives an empty array instead of an error.
        runCatching { JSONArray(text) }.getOrNull()?.let { return it }
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return JSONArray()
        listOf("data", "results", "items", "streams", "series", "movies", "vod").forEach { key ->
            root.optJSONArray(key)?.let { return it }
        }
        // As a last resort, an object whose values are objects, such as a map keyed by id, is
        // turned into an array of those values; other values are ignored.
        val flattened = JSONArray()
        val keys = root.keys()
        while (keys.hasNext()) {
            val value = root.opt(keys.next())
            if (value is JSONObject) flattened.put(value)
        }
        return flattened
    }

    private fun requestObject(credentials: Credentials, action: String?, params: Map<String, String> = emptyMap()): JSONObject {
        val text = request(credentials, action, params)
        // A body that is not a JSON object, such as HTML from a proxy, becomes an
        // IllegalStateException with the parse error as its cause.
        return runCatching { JSONObject(text) }
            .getOrElse { throw IllegalStateException("Unexpected provider response", it) }
    }

    private fun request(credentials: Credentials, action: String?, params: Map<String, String>): String {
        val base = normalizeBase(credentials.serverUrl)
        // Query order is username, password, optional action, then the extra params; every key and
        // value is form-encoded.
        val query = linkedMapOf("username" to credentials.username, "password" to credentials.password)
        if (!action.isNullOrBlank()) query["action"] = action
        query.putAll(params)
        val queryString = query.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        val url = URL("$base/player_api.php?$queryString")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 20_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "SeldeVo-Native/${BuildConfig.VERSION_NAME} AndroidTV")
        }
        return try {
            val code = connection.responseCode
            // For non-2xx codes the error stream is read when present, but the call still throws
            // with the HTTP code and the body is discarded.
            val stream = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?: throw IllegalStateException("Provider returned HTTP $code")
            val body = stream.bufferedReader().use { it.readText() }
            if (code !in 200..299) throw IllegalStateException("Provider returned HTTP $code")
            body
        } finally {
            connection.disconnect()
        }
    }

    internal fun normalizeBase(input: String): String {
        var value = input.trim()
        if (!value.startsWith("http://", true) && !value.startsWith("https://", true)) value = "http://$value"
        return value.trimEnd('/')
    }

    /**
     * Form encoding turns spaces into plus signs, which suits query strings but not path segments.
     */
    internal fun enc(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    /**
     * A literal plus in the input is already %2B after enc, so only encoded spaces are changed to
     * %20.
     */
    private fun encodePath(value: String): String = enc(value).replace("+", "%20")

    /**
     * If the text is not valid Base64, it is returned unchanged. If it decodes to something with
     * no letter or digit, or to bytes that are not UTF-8 (a plain title that happens to decode),
     * the raw text is also kept.
     */
    private fun decodeMaybeBase64(value: String): String {
        if (value.isBlank()) return ""
        return runCatching {
            // A Base64 decoding error is caught by runCatching and the raw text is returned.
            String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8).takeIf { decoded ->
                decoded.any { it.isLetterOrDigit() } && '\uFFFD' !in decoded
            } ?: value
        }.getOrDefault(value)
    }

    /**
     * Reads an XMLTV time such as a 14-digit stamp with an offset like +02:00 into Unix seconds,
     * returning 0 when nothing parses so callers can reject the programme.
     */
    private fun parseXmlTvEpoch(raw: String): Long {
        if (raw.isBlank()) return 0L
        val compact = raw.trim()
            .replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")
            .replace(Regex("\\s+"), " ")
        // The offset decides which patterns are tried; a stamp with no offset is parsed in the
        // time zone SimpleDateFormat uses by default.
        val patterns = if (compact.contains(Regex("[+-]\\d{4}$"))) {
            listOf("yyyyMMddHHmmss Z", "yyyyMMddHHmm Z")
        } else {
            listOf("yyyyMMddHHmmss", "yyyyMMddHHmm")
        }
        for (pattern in patterns) {
            val parsed = runCatching {
                // A new formatter is made for each attempt, and parse failures are caught, so the
                // next, minute-precision pattern is tried.
                SimpleDateFormat(pattern, Locale.US).apply { isLenient = true }.parse(compact)
            }.getOrNull()
            if (parsed != null) return parsed.time / 1_000L
        }
        return 0L
    }

    /**
     * Treats blank text and the strings "null" and "n/a" in any case as empty, covering provider
     * placeholders for missing data.
     */
    internal fun String.clean(): String = if (isBlank() || equals("null", true) || equals("n/a", true)) "" else this

    /**
     * Each value is cleaned first, so a "null" placeholder never wins over a later real value.
     */
    private fun firstNonBlank(vararg values: String): String = values.map { it.clean() }.firstOrNull { it.isNotBlank() }.orEmpty()

    /**
     * 3725 seconds gives 1 hour and 2 minutes, "1h 2m"; under an hour only minutes appear, so 59
     * gives "0m", and non-numeric text gives an empty string.
     */
    private fun String.secondsToDuration(): String {
        val seconds = toLongOrNull() ?: return ""
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        return (if (h > 0) "${h}h " else "") + "${m}m"
    }
}
