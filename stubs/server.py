#!/usr/bin/env python3
"""Stand-in for the outside services the app talks to, for tests and local runs.

One threaded HTTP (port 80) and HTTPS (port 443) server that answers, by the Host header, as:
  media-server.example  the Xtream-codes style IPTV provider (player_api.php, xmltv.php, streams)
  site.api.espn.com     the ESPN-style scoreboards
  statsapi.mlb.com      the MLB-style schedule
  downloads.example     the app's update manifest and package, and the support report endpoint
The answers are worked out from stubs/provider.json, stubs/sports.json and
stubs/update/latest.json. On every host, /__stub/NAME (NAME: provider, sports, update) reads
(GET) or replaces (PUT, JSON body) that data in memory, and POST /__stub/reset reloads the files.
Placeholder PNGs are served at /images/NAME.png on every host.

Python 3 standard library only. Started by stubs/with-stubs.sh, which makes the certificate.
"""
import argparse
import base64
import datetime as dt
import hashlib
import json
import os
import re
import secrets
import ssl
import struct
import sys
import threading
import time
import traceback
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from xml.sax.saxutils import escape, quoteattr
from zoneinfo import ZoneInfo

STUBS = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(STUBS)
NY = ZoneInfo("America/New_York")
UTC = dt.timezone.utc
DATA_FILES = {"provider": "provider.json", "sports": "sports.json", "update": "update/latest.json"}
MEDIA = {"ts": ("clip.ts", "video/mp2t"), "mp4": ("clip.mp4", "video/mp4"), "mkv": ("clip.mkv", "video/x-matroska")}
CLIP_SECONDS = 2.046  # length of stubs/media/clip.ts (see make-media.sh), for the HLS playlist
PACKAGE_SIZE = 200 * 1024
STATE_DIR = os.path.join(ROOT, "target", "stubs")  # set from --state-dir

data = {}  # name -> JSON data, plus "anchor": the half hour (epoch s) current at load time
data_lock = threading.Lock()


def load_all():
    loaded = {}
    for name, file in DATA_FILES.items():
        with open(os.path.join(STUBS, file), encoding="utf-8") as f:
            loaded[name] = json.load(f)
    loaded["anchor"] = int(time.time()) // 1800 * 1800
    with data_lock:
        data.clear()
        data.update(loaded)


def current(name):
    with data_lock:
        return data[name]


# ---------------------------------------------------------------- helpers

def png(name):
    """A 32x32 PNG of one colour taken from the name."""
    r, g, b = hashlib.md5(name.encode()).digest()[:3]
    raw = b"".join(b"\x00" + bytes((r, g, b)) * 32 for _ in range(32))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 32, 32, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def package_bytes(name):
    """The deterministic content of an update package: PACKAGE_SIZE bytes seeded by its name."""
    out = b"".join(hashlib.sha256(f"{name}:{i}".encode()).digest() for i in range(PACKAGE_SIZE // 32))
    return out[:PACKAGE_SIZE]


def ensure_package():
    """Writes the package named by the manifest's apkUrl under STATE_DIR/update if missing."""
    manifest = current("update")
    name = os.path.basename(urlsplit(manifest.get("apkUrl", "")).path)
    if not name:
        return
    path = os.path.join(STATE_DIR, "update", name)
    if not os.path.exists(path):
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(package_bytes(name))
    with open(path, "rb") as f:
        body = f.read()
    if hashlib.sha256(body).hexdigest() != manifest.get("sha256") or len(body) != manifest.get("size"):
        print(f"warning: {path} does not match sha256/size in stubs/update/latest.json", file=sys.stderr)


def ny_date(epoch):
    return dt.datetime.fromtimestamp(epoch, NY).date()


def ordinal(n):
    suffix = "th" if 10 <= n % 100 <= 20 else {1: "st", 2: "nd", 3: "rd"}.get(n % 10, "th")
    return f"{n}{suffix}"


def clock12(when):
    return f"{when.hour % 12 or 12}:{when.minute:02d} {'AM' if when.hour < 12 else 'PM'} {when.tzname()}"


def parse_date(value, fmt):
    """A date from the query (fmt), today's New York date when absent, None when invalid."""
    if not value:
        return ny_date(time.time())
    try:
        return dt.datetime.strptime(value, fmt).date()
    except ValueError:
        return None


# ---------------------------------------------------------------- provider (Xtream codes)

def account_ok(provider, username, password):
    account = provider["account"]
    return username == account["username"] and password == account["password"]


def account_status(account):
    if account.get("status") == "Active" and int(account.get("exp_date") or 0) < time.time():
        return "Expired"
    return account.get("status", "")


def user_info(provider):
    now = int(time.time())
    info = dict(provider["account"], auth=1, status=account_status(provider["account"]))
    server = dict(provider["server_info"], timestamp_now=now,
                  time_now=time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(now)))
    return {"user_info": info, "server_info": server}


def programmes(provider, anchor, epg_id):
    """(start, stop, title, desc) of one channel, in time order."""
    rows = [(anchor + p["start"] * 60, anchor + (p["start"] + p["minutes"]) * 60, p["title"], p.get("desc", ""))
            for p in provider.get("programmes", {}).get(epg_id, [])]
    return sorted(rows)


def live_rows(provider, category):
    return [dict(num=i + 1, name=c["name"], stream_type="live", stream_id=c["stream_id"],
                 stream_icon=c.get("stream_icon", ""), epg_channel_id=c.get("epg_channel_id", ""),
                 added=c.get("added", ""), category_id=c["category_id"], custom_sid="", tv_archive=0,
                 direct_source="", tv_archive_duration=0)
            for i, c in enumerate(provider["live"]) if category in (None, c["category_id"])]


def rating5(rating):
    try:
        return round(float(rating) / 2, 1)
    except ValueError:
        return 0


def vod_rows(provider, category):
    return [dict(num=i + 1, name=m["name"], stream_type="movie", stream_id=m["stream_id"],
                 stream_icon=m.get("poster", ""), rating=m.get("rating", ""), rating_5based=rating5(m.get("rating", "")),
                 added=m.get("added", ""), category_id=m["category_id"],
                 container_extension=m.get("container_extension", "mp4"), custom_sid="", direct_source="")
            for i, m in enumerate(provider["movies"]) if category in (None, m["category_id"])]


def series_info_block(s):
    return dict(name=s["name"], cover=s.get("cover", ""), plot=s.get("plot", ""), cast=s.get("cast", ""),
                director=s.get("director", ""), genre=s.get("genre", ""), releaseDate=s.get("releaseDate", ""),
                last_modified=s.get("last_modified", ""), rating=s.get("rating", ""),
                rating_5based=rating5(s.get("rating", "")), backdrop_path=[s["backdrop"]] if s.get("backdrop") else [],
                youtube_trailer="", episode_run_time=s.get("episode_run_time", ""), category_id=s["category_id"])


def series_rows(provider, category):
    return [dict(num=i + 1, series_id=s["series_id"], **series_info_block(s))
            for i, s in enumerate(provider["series"]) if category in (None, s["category_id"])]


def hms(seconds):
    return f"{seconds // 3600:02d}:{seconds % 3600 // 60:02d}:{seconds % 60:02d}"


def vod_info(provider, vod_id):
    movie = next((m for m in provider["movies"] if str(m["stream_id"]) == vod_id), None)
    if movie is None:
        return {"info": [], "movie_data": []}
    info = dict(movie_image=movie.get("poster", ""), cover_big=movie.get("poster", ""), name=movie["name"],
                o_name=movie["name"], releasedate=movie.get("releasedate", ""), year=movie.get("year", ""),
                youtube_trailer="", director=movie.get("director", ""), actors=movie.get("cast", ""),
                cast=movie.get("cast", ""), description=movie.get("plot", ""), plot=movie.get("plot", ""),
                age="", country=movie.get("country", ""), genre=movie.get("genre", ""),
                backdrop_path=[movie["backdrop"]] if movie.get("backdrop") else [],
                duration_secs=movie.get("duration_secs", 0), duration=hms(movie.get("duration_secs", 0)),
                rating=movie.get("rating", ""))
    movie_data = dict(stream_id=movie["stream_id"], name=movie["name"], added=movie.get("added", ""),
                      category_id=movie["category_id"], container_extension=movie.get("container_extension", "mp4"),
                      custom_sid="", direct_source="")
    return {"info": info, "movie_data": movie_data}


def series_info(provider, series_id):
    show = next((s for s in provider["series"] if str(s["series_id"]) == series_id), None)
    if show is None:
        return {"seasons": [], "info": [], "episodes": []}
    seasons, episodes = [], {}
    for season in show["seasons"]:
        number = season["season_number"]
        seasons.append(dict(air_date=season.get("air_date", ""), episode_count=len(season["episodes"]),
                            id=show["series_id"] * 100 + number, name=season.get("name", f"Season {number}"),
                            overview=season.get("overview", ""), season_number=number,
                            cover=show.get("cover", ""), cover_big=show.get("cover", "")))
        episodes[str(number)] = [
            dict(id=e["id"], episode_num=e["episode_num"],
                 title=f"{show['name']} - S{number:02d}E{e['episode_num']:02d} - {e['name']}",
                 container_extension=e.get("container_extension", "mp4"),
                 info=dict(movie_image=show.get("cover", ""), plot=e.get("plot", ""), releasedate=e.get("releasedate", ""),
                           duration_secs=e.get("duration_secs", 0), duration=hms(e.get("duration_secs", 0)),
                           rating=show.get("rating", ""), name=e["name"]),
                 custom_sid="", added=e.get("added", ""), season=number, direct_source="")
            for e in season["episodes"]]
    return {"seasons": seasons, "info": series_info_block(show), "episodes": episodes}


def short_epg(provider, anchor, stream_id, limit):
    channel = next((c for c in provider["live"] if str(c["stream_id"]) == stream_id), None)
    if channel is None or not channel.get("epg_channel_id"):
        return {"epg_listings": []}
    now = time.time()
    upcoming = [p for p in programmes(provider, anchor, channel["epg_channel_id"]) if p[1] > now][:limit]

    def b64(text):
        return base64.b64encode(text.encode()).decode()

    def stamp(epoch):
        return time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(epoch))
    return {"epg_listings": [
        dict(id=str(start), epg_id=str(channel["stream_id"]), title=b64(title), lang="en", start=stamp(start),
             end=stamp(stop), description=b64(desc), channel_id=channel["epg_channel_id"],
             start_timestamp=str(start), stop_timestamp=str(stop))
        for start, stop, title, desc in upcoming]}


def xmltv(provider, anchor):
    def stamp(epoch):
        return time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(epoch))
    lines = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="stub provider">']
    channels = [c for c in provider["live"] if c.get("epg_channel_id")]
    for c in channels:
        lines.append(f'  <channel id={quoteattr(c["epg_channel_id"])}><display-name>{escape(c["name"])}</display-name>'
                     f'<icon src={quoteattr(c.get("stream_icon", ""))}/></channel>')
    for epg_id in dict.fromkeys(c["epg_channel_id"] for c in channels):
        for start, stop, title, desc in programmes(provider, anchor, epg_id):
            lines.append(f'  <programme start="{stamp(start)}" stop="{stamp(stop)}" channel={quoteattr(epg_id)}>'
                         f'<title lang="en">{escape(title)}</title><desc lang="en">{escape(desc)}</desc></programme>')
    lines.append("</tv>")
    return "\n".join(lines) + "\n"


def provider_route(h, method, path, q):
    provider, anchor = current("provider"), current("anchor")
    if method not in ("GET", "HEAD"):
        return h.send_json(405, {"error": "method not allowed"})
    if path == "/player_api.php":
        if not account_ok(provider, q.get("username"), q.get("password")):
            return h.send_json(200, {"user_info": {"auth": 0, "message": provider.get("auth_failed_message", "")}})
        action, category = q.get("action", ""), q.get("category_id") or None
        answers = {
            "": lambda: user_info(provider),
            "get_live_categories": lambda: provider["live_categories"],
            "get_vod_categories": lambda: provider["vod_categories"],
            "get_series_categories": lambda: provider["series_categories"],
            "get_live_streams": lambda: live_rows(provider, category),
            "get_vod_streams": lambda: vod_rows(provider, category),
            "get_series": lambda: series_rows(provider, category),
            "get_vod_info": lambda: vod_info(provider, q.get("vod_id", "")),
            "get_series_info": lambda: series_info(provider, q.get("series_id", "")),
            "get_short_epg": lambda: short_epg(provider, anchor, q.get("stream_id", ""),
                                               int(q["limit"]) if q.get("limit", "").isdigit() else 4),
        }
        if action not in answers:
            return h.send_json(400, {"error": f"unknown action {action!r}"})
        return h.send_json(200, answers[action]())
    if path == "/xmltv.php":
        if not account_ok(provider, q.get("username"), q.get("password")):
            return h.send_text(401, "Invalid username or password\n")
        return h.send_bytes(200, xmltv(provider, anchor).encode(), "application/xml; charset=utf-8")
    m = re.fullmatch(r"/(live|movie|series)/([^/]+)/([^/]+)/([^/]+)\.([A-Za-z0-9]+)", path)
    if m:
        kind, user, password, item, ext = m[1], unquote(m[2]), unquote(m[3]), m[4], m[5].lower()
        if not account_ok(provider, user, password):
            return h.send_text(401, "Invalid username or password\n")
        if account_status(provider["account"]) != "Active":
            return h.send_text(403, "Account is not active\n")
        if kind == "live":
            known = any(str(c["stream_id"]) == item for c in provider["live"])
            formats = provider["account"].get("allowed_output_formats", ["ts"])
            if not known or ext not in formats or ext not in ("ts", "m3u8"):
                return h.send_text(404, "Not found\n")
            if ext == "m3u8":
                playlist = ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:%d\n#EXT-X-MEDIA-SEQUENCE:0\n"
                            "#EXTINF:%.3f,\n%s.ts\n#EXT-X-ENDLIST\n" % (round(CLIP_SECONDS), CLIP_SECONDS, item))
                return h.send_bytes(200, playlist.encode(), "application/vnd.apple.mpegurl")
        else:
            if kind == "movie":
                known = any(str(mv["stream_id"]) == item for mv in provider["movies"])
            else:
                known = any(e["id"] == item for s in provider["series"] for season in s["seasons"]
                            for e in season["episodes"])
            if not known or ext not in MEDIA:
                return h.send_text(404, "Not found\n")
        file, ctype = MEDIA[ext]
        return h.send_file(os.path.join(STUBS, "media", file), ctype)
    return h.send_text(404, "Not found\n")


# ---------------------------------------------------------------- sports

def event_start(event, anchor):
    if "offsetMinutes" in event:
        return anchor + event["offsetMinutes"] * 60
    day = ny_date(anchor) + dt.timedelta(days=event.get("day", 0))
    hour, minute = map(int, event["time"].split(":"))
    return int(dt.datetime(day.year, day.month, day.day, hour, minute, tzinfo=NY).timestamp())


def events_on(league, anchor, date, source):
    """(start, event) of one league listed by that source on that New York date, by start."""
    rows = [(event_start(e, anchor), e) for e in league["events"]
            if source in e.get("sources", ["espn", "mlb"])
            and ny_date(anchor) + dt.timedelta(days=e.get("day", 0)) == date]
    return sorted(rows, key=lambda row: row[0])


def team_display(team):
    return team.get("displayName") or f"{team['location']} {team['name']}"


def espn_status(sport, event, start):
    state = event.get("state", "pre")
    period, clock = event.get("period", 0), event.get("clock", "0:00")
    if state == "pre":
        when = dt.datetime.fromtimestamp(start, NY)
        short = f"{when.month}/{when.day} - {clock12(when)}"
        detail = f"{when:%a, %B} {ordinal(when.day)} at {clock12(when)}"
        kind = ("1", "STATUS_SCHEDULED", "Scheduled")
    elif state == "in":
        if sport == "baseball":
            half = event.get("inningHalf", "Top")
            short, detail = f"{half[:3]} {ordinal(period)}", f"{half} {ordinal(period)}"
        else:
            unit = "Period" if sport == "hockey" else "Quarter"
            short, detail = f"{clock} - {ordinal(period)}", f"{clock} - {ordinal(period)} {unit}"
        kind = ("2", "STATUS_IN_PROGRESS", "In Progress")
    else:
        short = detail = "Final"
        kind = ("3", "STATUS_FINAL", "Final")
    if "detail" in event:
        short = detail = event["detail"]
    return {"clock": 0.0, "displayClock": clock, "period": period,
            "type": {"id": kind[0], "name": kind[1], "state": state, "completed": state == "post",
                     "description": kind[2], "detail": detail, "shortDetail": short}}


def espn_event(key, league, event, start):
    sport = league["espn_path"].split("/")[0]
    status = espn_status(sport, event, start)
    date = time.strftime("%Y-%m-%dT%H:%MZ", time.gmtime(start))
    competitors = []
    for order, side in enumerate(("home", "away")):
        t = event[side]
        abbr = t["abbreviation"]
        team = {"id": abbr, "location": t["location"], "name": t["name"], "abbreviation": abbr,
                "displayName": team_display(t), "shortDisplayName": t.get("shortDisplayName", t["name"]),
                "logo": t.get("logo", f"https://site.api.espn.com/images/{key}-{abbr.lower()}.png")}
        c = {"id": abbr, "order": order, "homeAway": side, "team": team, "score": str(event.get(side + "Score", 0))}
        if league.get("ranked"):
            c["curatedRank"] = {"current": t.get("rank", 99)}
        competitors.append(c)
    venue = event.get("venue", {})
    competition = {"id": str(event["id"]), "date": date, "venue": {
        "fullName": venue.get("fullName", ""), "address": {"city": venue.get("city", ""), "state": venue.get("state", "")}},
        "competitors": competitors, "broadcasts": [{"market": "national", "names": event.get("broadcasts", [])}],
        "status": status}
    away, home = event["away"], event["home"]
    return {"id": str(event["id"]), "date": date, "name": f"{team_display(away)} at {team_display(home)}",
            "shortName": f"{away['abbreviation']} @ {home['abbreviation']}", "competitions": [competition],
            "status": status}


def espn_route(h, method, path, q):
    sports, anchor = current("sports"), current("anchor")
    m = re.fullmatch(r"/apis/site/v2/sports/([^/]+/[^/]+)/scoreboard", path)
    if method not in ("GET", "HEAD") or not m:
        return h.send_json(404, {"code": 404, "message": "Not found"})
    key, league = next(((k, lg) for k, lg in sports["leagues"].items() if lg["espn_path"] == m[1]), (None, None))
    if league is None:
        return h.send_json(404, {"code": 404, "message": "Failed to get league"})
    date = parse_date(q.get("dates"), "%Y%m%d")
    if date is None:
        return h.send_json(400, {"code": 400, "message": "Invalid dates parameter"})
    limit = int(q["limit"]) if q.get("limit", "").isdigit() else 100
    events = [espn_event(key, league, e, start) for start, e in events_on(league, anchor, date, "espn")][:limit]
    return h.send_json(200, {
        "leagues": [{"id": key, "name": league["name"], "abbreviation": league["abbreviation"], "slug": key}],
        "day": {"date": date.isoformat()}, "events": events})


def mlb_team(team, hydrated):
    full = team_display(team)
    if not hydrated:
        return {"name": full}
    return {"name": full, "teamName": team["name"], "clubName": team["name"], "locationName": team["location"],
            "franchiseName": team["location"], "shortName": team.get("shortDisplayName", team["name"]),
            "abbreviation": team["abbreviation"]}


MLB_STATES = {"pre": ("Preview", "Scheduled", "S"), "in": ("Live", "In Progress", "I"), "post": ("Final", "Final", "F")}


def mlb_route(h, method, path, q):
    sports, anchor = current("sports"), current("anchor")
    if method not in ("GET", "HEAD") or path != "/api/v1/schedule":
        return h.send_json(404, {"message": "Object not found"})
    date = parse_date(q.get("date"), "%Y-%m-%d")
    if date is None:
        return h.send_json(400, {"message": "Invalid date"})
    hydrated = "team" in q.get("hydrate", "").split(",")
    league = sports["leagues"].get("mlb") if q.get("sportId") == "1" else None
    games = []
    for start, e in (events_on(league, anchor, date, "mlb") if league else []):
        abstract, detailed, code = MLB_STATES[e.get("state", "pre")]
        teams = {}
        for side in ("away", "home"):
            teams[side] = {"team": mlb_team(e[side], hydrated)}
            if e.get("state", "pre") != "pre":
                teams[side]["score"] = e.get(side + "Score", 0)
        games.append({"gamePk": e["id"], "gameType": "R", "season": str(date.year),
                      "gameDate": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(start)),
                      "officialDate": date.isoformat(),
                      "status": {"abstractGameState": abstract, "codedGameState": code, "detailedState": detailed,
                                 "statusCode": code},
                      "teams": teams, "venue": {"name": e.get("venue", {}).get("fullName", "")}})
    dates = [{"date": date.isoformat(), "totalGames": len(games), "games": games}] if games else []
    return h.send_json(200, {"totalGames": len(games), "dates": dates})


# ---------------------------------------------------------------- downloads (updates, reports)

REPORT_FIELDS = {  # field -> longest accepted value; every field is sent by SupportReportClient
    "issueType": 80, "comment": 500, "installId": 100, "appPackage": 200, "device": 200, "androidVersion": 40,
    "appVersion": 40, "build": 20, "accountHint": 80, "profile": 80, "channelName": 150, "channelNumber": 30,
    "program": 200, "contentType": 40, "sportsEvent": 200, "sportsFeed": 200, "resolution": 40, "codec": 60,
    "playerState": 60, "bufferedPercent": 20, "droppedFrames": 30}
REPORT_NOT_EMPTY = ("issueType", "installId", "appPackage", "device", "androidVersion", "appVersion", "build")


def report_problem(report):
    if not isinstance(report, dict):
        return "body must be a JSON object"
    for field, longest in REPORT_FIELDS.items():
        if field not in report:
            return f"missing field: {field}"
        if not isinstance(report[field], str):
            return f"field must be a string: {field}"
        if len(report[field]) > longest:
            return f"field longer than {longest} characters: {field}"
        if field in REPORT_NOT_EMPTY and not report[field].strip():
            return f"empty field: {field}"
    return None


def downloads_route(h, method, path, q):
    if path == "/seldevo-api/report-app.php":
        if method != "POST":
            return h.send_json(405, {"ok": False, "error": "use POST"})
        body = h.read_body()
        if body is None:
            return
        try:
            report = json.loads(body.decode("utf-8"))
        except (UnicodeDecodeError, ValueError):
            return h.send_json(400, {"ok": False, "error": "body is not valid JSON"})
        problem = report_problem(report)
        if problem:
            return h.send_json(400, {"ok": False, "error": problem})
        report_id = time.strftime("R%Y%m%d-%H%M%S-", time.gmtime()) + secrets.token_hex(3)
        stored = {f: report[f] for f in REPORT_FIELDS}
        stored.update(reportId=report_id, receivedAt=dt.datetime.now(UTC).isoformat(timespec="seconds"))
        folder = os.path.join(STATE_DIR, "reports")
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, report_id + ".json"), "w", encoding="utf-8") as f:
            json.dump(stored, f, indent=2, ensure_ascii=False)
        return h.send_json(200, {"ok": True, "reportId": report_id})
    m = re.fullmatch(r"/seldevo-updates/([A-Za-z0-9._-]+)", path)
    if m and method in ("GET", "HEAD"):
        if m[1] == "latest.json":
            return h.send_json(200, current("update"))
        file = os.path.join(STATE_DIR, "update", m[1])
        if os.path.isfile(file):
            return h.send_file(file, "application/vnd.android.package-archive")
    return h.send_text(404, "Not found\n")


# ---------------------------------------------------------------- server

HOSTS = {"media-server.example": provider_route, "site.api.espn.com": espn_route,
         "statsapi.mlb.com": mlb_route, "downloads.example": downloads_route}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    timeout = 30

    def do_GET(self):
        self.dispatch()

    do_HEAD = do_POST = do_PUT = do_DELETE = do_GET

    def dispatch(self):
        try:
            url = urlsplit(self.path)
            q = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
            host = (self.headers.get("Host") or "").split(":")[0].lower()
            if url.path.startswith("/__stub/"):
                return self.admin(url.path[len("/__stub/"):])
            m = re.fullmatch(r"/images/([A-Za-z0-9._-]+)\.png", url.path)
            if m and self.command in ("GET", "HEAD"):
                return self.send_bytes(200, png(m[1]), "image/png")
            if host not in HOSTS:
                return self.send_text(404, f"Unknown host {host!r}\n")
            HOSTS[host](self, self.command, url.path, q)
        except Exception:
            traceback.print_exc()
            self.send_json(500, {"error": "stub server error, see target/stubs/server.log"})

    def admin(self, name):
        if name == "reset" and self.command == "POST":
            load_all()
            ensure_package()
            return self.send_json(200, {"ok": True})
        if name not in DATA_FILES:
            return self.send_json(404, {"ok": False, "error": f"unknown stub data {name!r}"})
        if self.command in ("GET", "HEAD"):
            return self.send_json(200, current(name))
        if self.command != "PUT":
            return self.send_json(405, {"ok": False, "error": "use GET or PUT"})
        body = self.read_body()
        if body is None:
            return
        try:
            value = json.loads(body.decode("utf-8"))
        except (UnicodeDecodeError, ValueError):
            return self.send_json(400, {"ok": False, "error": "body is not valid JSON"})
        if not isinstance(value, dict):
            return self.send_json(400, {"ok": False, "error": "body must be a JSON object"})
        with data_lock:
            data[name] = value
        return self.send_json(200, {"ok": True})

    def read_body(self):
        """The request body, or None after answering a missing or too large one."""
        length = self.headers.get("Content-Length")
        if length is None or not length.isdigit():
            self.send_json(411, {"ok": False, "error": "Content-Length required"})
            return None
        if int(length) > 1024 * 1024:
            self.send_json(413, {"ok": False, "error": "body too large"})
            return None
        return self.rfile.read(int(length))

    def send_bytes(self, status, body, ctype, extra=()):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for key, value in extra:
            self.send_header(key, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, status, value):
        body = json.dumps(value, ensure_ascii=False).encode("utf-8")
        self.send_bytes(status, body, "application/json; charset=utf-8", [("Cache-Control", "no-cache")])

    def send_text(self, status, text):
        self.send_bytes(status, text.encode(), "text/plain; charset=utf-8")

    def send_file(self, file, ctype):
        """A file with single-range support (bytes=A-B, A-, -N)."""
        with open(file, "rb") as f:
            body = f.read()
        size = len(body)
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", (self.headers.get("Range") or "").strip())
        if not m or (not m[1] and not m[2]):
            return self.send_bytes(200, body, ctype, [("Accept-Ranges", "bytes")])
        if m[1]:
            first, last = int(m[1]), min(int(m[2]) if m[2] else size - 1, size - 1)
        else:
            first, last = max(size - int(m[2]), 0), size - 1
        if first >= size or last < first or (not m[1] and int(m[2]) == 0):
            return self.send_bytes(416, b"", ctype, [("Content-Range", f"bytes */{size}"), ("Accept-Ranges", "bytes")])
        return self.send_bytes(206, body[first:last + 1], ctype,
                               [("Content-Range", f"bytes {first}-{last}/{size}"), ("Accept-Ranges", "bytes")])

    def log_message(self, fmt, *args):
        host = self.headers.get("Host", "-") if getattr(self, "headers", None) else "-"
        sys.stderr.write(f"{self.log_date_time_string()} {host} {fmt % args}\n")


class TLSServer(ThreadingHTTPServer):
    """Does the TLS handshake in the request's own thread, so a slow client blocks no other."""

    def __init__(self, address, handler, context):
        super().__init__(address, handler)
        self.context = context

    def finish_request(self, request, client_address):
        request.settimeout(30)
        try:
            conn = self.context.wrap_socket(request, server_side=True)
        except (OSError, ssl.SSLError):
            return
        try:
            super().finish_request(conn, client_address)
        finally:
            conn.close()


def main():
    global STATE_DIR
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--bind", default="127.0.0.1")
    parser.add_argument("--http-port", type=int, default=80)
    parser.add_argument("--https-port", type=int, default=443)
    parser.add_argument("--state-dir", default=STATE_DIR, help="holds cert.pem, key.pem, reports/ and update/")
    args = parser.parse_args()
    STATE_DIR = os.path.abspath(args.state_dir)
    load_all()
    ensure_package()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(STATE_DIR, "cert.pem"), os.path.join(STATE_DIR, "key.pem"))
    http = ThreadingHTTPServer((args.bind, args.http_port), Handler)
    https = TLSServer((args.bind, args.https_port), Handler, context)
    threading.Thread(target=http.serve_forever, daemon=True).start()
    print(f"stub server on http://{args.bind}:{args.http_port} and https://{args.bind}:{args.https_port}",
          file=sys.stderr, flush=True)
    https.serve_forever()


if __name__ == "__main__":
    main()
