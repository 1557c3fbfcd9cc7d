#!/usr/bin/env python3
# Stand-in for the Pellatro REST API server, used by the README's example.
#
# A small working replacement written from how the SDK (io.pellatro.mapwizeformapbox.api.Api and
# Parser) calls the API and reads its answers. Every answer is computed from data.json (next to
# this file) and the request; marker.png is served as every image and packed into tiles zips.
#
#   python3 stubs/server/api_server.py [--host 127.0.0.1] [--port 80]
#
# Paths under /v1/ need ?api_key=<one of data.json "apiKeys"> (else 401). Unknown path or id: 404.
# Errors are {"message": "..."} with the status code. Routes: API_ROUTES and ROOT_ROUTES at the bottom.
import argparse
import io
import json
import math
import os
import re
import time
import zipfile
from email.utils import formatdate
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlencode, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
with open(os.path.join(HERE, "marker.png"), "rb") as f:
    MARKER_PNG = f.read()

PAGE_SIZE = 3          # places per page of content/venues/{id}/places
SPEED = 1.0            # walking speed in m/s: traveltime = distance / SPEED
SESSION_COOKIE = "session"
SESSION_MAX_AGE = 30 * 24 * 3600


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def find(kind, oid):
    return next((o for o in DATA[kind] if o["_id"] == oid), None)


def get(kind, oid):
    o = find(kind, oid)
    if o is None:
        raise ApiError(404, "%s %s not found" % (kind, oid))
    return o


def to_float(value, name):
    try:
        return float(value)
    except (TypeError, ValueError):
        raise ApiError(400, "%s must be a number" % name)


def organization_of(kind, o):
    if kind in ("venues", "universes"):
        return o.get("organizationId")
    venue = find("venues", o.get("venueId"))
    return venue and venue.get("organizationId")


def universes_of(kind, o):
    if kind == "placeLists":  # a place list is in the universes of its places
        return {u for pid in o.get("placeIds", []) for u in (find("places", pid) or {}).get("universes", [])}
    return set(o.get("universes", []))


def bbox_of(o):
    """[latMin, latMax, lonMin, lonMax] of an object: its marker, its point or its bounds."""
    if "latitudeMin" in o:
        return [o["latitudeMin"], o["latitudeMax"], o["longitudeMin"], o["longitudeMax"]]
    point = o.get("marker") or (o if "latitude" in o else None)
    return point and [point["latitude"], point["latitude"], point["longitude"], point["longitude"]]


def matches(kind, o, q):
    """The query parameters of ApiFilter.addQueryParameters; an object lacking a field doesn't match."""
    for key, value in q.items():
        if key == "venueId":
            ok = (o["_id"] in (find("venues", value) or {}).get("universes", []) if kind == "universes"
                  else o["_id"] == value if kind == "venues" else o.get("venueId") == value)
        elif key == "universeId":
            ok = o["_id"] == value if kind == "universes" else value in universes_of(kind, o)
        elif key == "isVisible":
            ok = o.get("isVisible") == (value == "true")
        elif key in ("alias", "name"):
            ok = o.get(key) == value
        elif key == "organizationId":
            ok = organization_of(kind, o) == value
        elif key == "floor":
            ok = o.get("floor") is not None and float(o["floor"]) == to_float(value, key)
        elif key in ("latitudeMin", "latitudeMax", "longitudeMin", "longitudeMax"):
            box, limit = bbox_of(o), to_float(value, key)
            i = {"latitudeMin": 1, "latitudeMax": 0, "longitudeMin": 3, "longitudeMax": 2}[key]
            ok = box is not None and (box[i] >= limit if key.endswith("Min") else box[i] <= limit)
        else:
            continue
        if not ok:
            return False
    return True


def listing(kind, q):
    return [o for o in DATA[kind] if matches(kind, o, q)]


def with_class(o, object_class):
    return dict(o, objectClass=object_class)


def main_froms(venue, universe_id=None):
    places = [get("places", pid) for pid in venue.get("mainFroms", [])]
    return [p for p in places if universe_id is None or universe_id in p.get("universes", [])]


def main_searches(venue, universe_id=None):
    out = []
    for oid in venue.get("mainSearches", []):
        place, place_list = find("places", oid), find("placeLists", oid)
        if place and (universe_id is None or universe_id in place.get("universes", [])):
            out.append(with_class(place, "place"))
        elif place_list:
            out.append(with_class(place_list, "placeList"))
    return out


def venue_universe(venue, q):
    universe_id = q.get("universeId") or venue["universes"][0]
    if universe_id not in venue["universes"]:
        raise ApiError(404, "universe %s not in venue %s" % (universe_id, venue["_id"]))
    return get("universes", universe_id)


def graph(venue_id):
    g = DATA.get("graphs", {}).get(venue_id, {"nodes": [], "edges": []})
    edges = []
    for e in g["edges"]:  # stored once, answered in both directions
        edges += [e, {"v": e["w"], "w": e["v"], "value": e["value"]}]
    return {"data": {"nodes": g["nodes"], "edges": edges}}


def venue_content(venue_id, q):
    venue = get("venues", venue_id)
    universe = venue_universe(venue, q)
    layers = [l for l in DATA["layers"] if l["venueId"] == venue_id and universe["_id"] in l.get("universes", [])]
    sheet_ids = {l.get("styleSheet") for l in layers}
    content = {
        "venue": venue, "universe": universe, "layers": layers,
        "connectorPlaces": [c for c in DATA["connectorPlaces"] if c["venueId"] == venue_id],
        "stylesheets": [s for s in DATA["styleSheets"] if s["_id"] in sheet_ids],
        "placeLists": [p for p in DATA["placeLists"] if p["venueId"] == venue_id],
        "mainFroms": main_froms(venue, universe["_id"]),
        "mainSearches": main_searches(venue, universe["_id"]),
        "authorizeCache": bool(venue.get("authorizeCache")),
        "authorizeOffline": bool(venue.get("authorizeOffline")),
    }
    if q.get("offline") == "true":
        content["graph"] = graph(venue_id)
    return content


def venue_places_page(venue_id, q, host):
    venue = get("venues", venue_id)
    universe = venue_universe(venue, q)
    places = [p for p in DATA["places"] if p["venueId"] == venue_id and universe["_id"] in p.get("universes", [])]
    page = int(to_float(q.get("page", "0"), "page"))
    start = page * PAGE_SIZE
    next_url = None
    if start + PAGE_SIZE < len(places):
        params = {"api_key": q["api_key"], "universeId": universe["_id"], "offline": q.get("offline", "false"),
                  "page": page + 1}
        next_url = "http://%s/v1/content/venues/%s/places?%s" % (host, quote(venue_id), urlencode(params))
    return {"places": places[start:start + PAGE_SIZE], "next": next_url}


def search(body):
    query = (body.get("query") or "").lower()
    classes = body.get("objectClass") or ["venue", "place", "placeList"]
    hits = []
    for kind, object_class in (("venues", "venue"), ("places", "place"), ("placeLists", "placeList")):
        if object_class not in classes:
            continue
        for o in DATA[kind]:
            texts = [o.get("name", ""), o.get("alias", "")] + [t.get("title", "") for t in o.get("translations", [])]
            if not any(query in t.lower() for t in texts):
                continue
            q = {k: body[k] for k in ("venueId", "universeId", "organizationId") if body.get(k)}
            if matches(kind, o, q):
                hits.append(with_class(o, object_class))
    return {"hits": hits}


# --- directions and distances: a straight line between the two points, split at the midpoint when
# the floors differ.

def haversine(a, b):
    lat1, lat2 = math.radians(a[0]), math.radians(b[0])
    dlat, dlon = lat2 - lat1, math.radians(b[1] - a[1])
    h = math.sin(dlat / 2) ** 2 + math.cos(lat1) * math.cos(lat2) * math.sin(dlon / 2) ** 2
    return 2 * 6371008.8 * math.asin(math.sqrt(h))


def first_number(w, *keys):
    for key in keys:
        if w.get(key) is not None:
            return to_float(w[key], key)
    return None


def resolve(w):
    """A compact wrapper of the request -> {latitude, longitude, floor?, venueId?, placeId?, placeListId?}."""
    if not isinstance(w, dict):
        raise ApiError(400, "missing direction point")
    lat, lon = first_number(w, "latitude", "lat"), first_number(w, "longitude", "lon", "lng")
    floor = first_number(w, "floor")
    ids = {k: w[k] for k in ("venueId", "placeId", "placeListId") if w.get(k)}
    if lat is None or lon is None:
        if "placeId" in ids or "placeListId" in ids:
            if "placeId" in ids:
                place = find("places", ids["placeId"])
            else:
                place_list = find("placeLists", ids["placeListId"]) or {}
                place = next((find("places", p) for p in place_list.get("placeIds", []) if find("places", p)), None)
            if place is None:
                raise ApiError(400, "unknown place or place list in direction point")
            lat, lon, floor = place["marker"]["latitude"], place["marker"]["longitude"], place.get("floor")
            ids["venueId"] = place["venueId"]
        elif "venueId" in ids and find("venues", ids["venueId"]):
            marker = find("venues", ids["venueId"])["marker"]
            lat, lon = marker["latitude"], marker["longitude"]
        else:
            raise ApiError(400, "direction point can't be resolved")
    point = {"latitude": lat, "longitude": lon}
    if floor is not None:
        point["floor"] = float(floor)
    point.update(ids)
    return point


def bounds(path):
    lats, lngs = [p[0] for p in path], [p[1] for p in path]
    return [min(lats), min(lngs), max(lats), max(lngs)]


def direction(a, b, accessible):
    pa, pb = [a["latitude"], a["longitude"]], [b["latitude"], b["longitude"]]
    fa, fb = a.get("floor", b.get("floor")), b.get("floor", a.get("floor"))
    if fa == fb:
        legs = [(fa, pa, pb)]
    else:
        mid = [(pa[0] + pb[0]) / 2, (pa[1] + pb[1]) / 2]
        legs = [(fa, pa, mid), (fb, mid, pb)]
    connector = "elevator" if accessible else "stairs"
    total = haversine(pa, pb)
    remaining, routes = total, []
    for i, (floor, p, q) in enumerate(legs):
        d = haversine(p, q)
        route = {"floor": floor, "fromFloor": legs[i - 1][0] if i > 0 else floor,
                 "toFloor": legs[i + 1][0] if i + 1 < len(legs) else floor,
                 "isStart": i == 0, "isEnd": i == len(legs) - 1, "distance": round(d, 2),
                 "timeToEnd": round(remaining / SPEED, 2), "bounds": bounds([p, q]), "path": [p, q]}
        if i > 0:
            route["connectorTypeFrom"] = connector
        if i + 1 < len(legs):
            route["connectorTypeTo"] = connector
        routes.append(route)
        remaining -= d
    return {"from": a, "to": b, "distance": round(total, 2), "traveltime": round(total / SPEED, 2),
            "route": routes, "bounds": bounds([pa, pb]), "waypoints": [], "subdirections": []}


def directions(body):
    targets = body.get("to") or []
    if not targets:
        raise ApiError(400, "no destination")
    return direction(resolve(body.get("from")), resolve(targets[0]),
                     bool((body.get("options") or {}).get("isAccessible")))


def distances(body):
    origin = resolve(body.get("from"))
    out = []
    for w in body.get("to") or []:
        d = direction(origin, resolve(w), False)
        out.append({"to": d["to"], "distance": d["distance"], "traveltime": d["traveltime"]})
    return {"from": origin, "distances": out}


# --- parse-url. Scheme (any scheme and host; only path and query are read):
#   /{venueAlias or venueId}[/{placeAlias}]?universe=<alias or id>&floor=<n>&zoom=<n>&language=<code>
#       &k=<accessKey> (or accessKey=)&to=<placeAlias>&accessible=true
# Answer: venue; place (and its floor) when a place alias is given; universe, zoom, language,
# accessKey when given; with to=, a "from"/"to" place pair and their "direction". "type" is
# "direction", "place" or "venue". Unknown venue, place or universe -> 404.

def parse_url(body):
    parts = urlsplit(body.get("url") or "")
    segments = [unquote(s) for s in parts.path.split("/") if s]
    q = {k: v[0] for k, v in parse_qs(parts.query).items()}
    if not segments:
        raise ApiError(404, "no venue in url")
    venue = next((v for v in DATA["venues"] if segments[0] in (v["alias"], v["_id"])), None)
    if venue is None:
        raise ApiError(404, "venue %s not found" % segments[0])

    def place_by_alias(alias):
        place = next((p for p in DATA["places"] if p["venueId"] == venue["_id"] and p["alias"] == alias), None)
        if place is None:
            raise ApiError(404, "place %s not found" % alias)
        return place

    out = {"venue": venue, "type": "venue"}
    if len(segments) > 1:
        out["place"] = place_by_alias(segments[1])
        out["floor"] = out["place"].get("floor")
        out["type"] = "place"
    if q.get("universe"):
        universe = next((u for u in DATA["universes"] if q["universe"] in (u["_id"], u.get("alias"))
                         and u["_id"] in venue["universes"]), None)
        if universe is None:
            raise ApiError(404, "universe %s not found" % q["universe"])
        out["universe"] = universe
    if q.get("floor"):
        out["floor"] = to_float(q["floor"], "floor")
    if q.get("zoom"):
        out["zoom"] = to_float(q["zoom"], "zoom")
    if q.get("language"):
        out["language"] = q["language"]
    if q.get("k") or q.get("accessKey"):
        out["accessKey"] = q.get("k") or q.get("accessKey")
    if q.get("to") and "place" in out:
        target = place_by_alias(q["to"])
        accessible = q.get("accessible") == "true"
        out.update({"type": "direction", "from": with_class(out["place"], "place"),
                    "to": with_class(target, "place"), "accessibility": accessible,
                    "direction": direction(resolve({"placeId": out["place"]["_id"]}),
                                           resolve({"placeId": target["_id"]}), accessible)})
    return out


# --- tiles: every tile covering the layer's bounds for zoom 0..tilesMaxZoom, each marker.png.

def tile_xy(lat, lon, z):
    n = 2 ** z
    x = int((lon + 180.0) / 360.0 * n)
    y = int((1.0 - math.asinh(math.tan(math.radians(lat))) / math.pi) / 2.0 * n)
    return min(max(x, 0), n - 1), min(max(y, 0), n - 1)


def tiles_zip(layer_id):
    layer = get("layers", layer_id)
    if layer.get("type") != "Tiles":
        raise ApiError(404, "layer %s has no tiles" % layer_id)
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, "w", zipfile.ZIP_STORED) as archive:
        for z in range(int(layer.get("tilesMaxZoom", 0)) + 1):
            x0, y0 = tile_xy(layer["latitudeMax"], layer["longitudeMin"], z)
            x1, y1 = tile_xy(layer["latitudeMin"], layer["longitudeMax"], z)
            for x in range(x0, x1 + 1):
                for y in range(y0, y1 + 1):
                    archive.writestr("%d/%d/%d.png" % (z, x, y), MARKER_PNG)
    return buffer.getvalue()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, body, content_type="application/json", cookies=()):
        if content_type == "application/json":
            body = json.dumps(body).encode("utf-8")
            content_type = "application/json; charset=utf-8"
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for cookie in cookies:
            self.send_header("Set-Cookie", cookie)
        self.end_headers()
        self.wfile.write(body)

    def cookie(self, name):
        jar = SimpleCookie(self.headers.get("Cookie", ""))
        return jar[name].value if name in jar else None

    def do_GET(self):
        self.handle_request("GET")

    def do_POST(self):
        self.handle_request("POST")

    def handle_request(self, method):
        parts = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        body = None
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            if method == "POST":
                try:
                    body = json.loads(raw or b"{}")
                except ValueError:
                    raise ApiError(400, "body is not JSON")
                if not isinstance(body, dict):
                    raise ApiError(400, "body is not a JSON object")
            path = parts.path
            if path.startswith("/v1/"):
                if q.get("api_key") not in DATA["apiKeys"]:
                    raise ApiError(401, "missing or unknown api_key")
                for verb, pattern, action in API_ROUTES:
                    m = re.fullmatch(pattern, path[len("/v1/"):])
                    if m and verb == method:
                        return self.send(*action(self, [unquote(g) for g in m.groups()], q, body))
            else:
                for pattern, action in ROOT_ROUTES:
                    m = re.fullmatch(pattern, path)
                    if m and method == "GET":
                        return self.send(*action(self, [unquote(g) for g in m.groups()]))
            raise ApiError(404, "no such path: %s %s" % (method, parts.path))
        except ApiError as e:
            self.send(e.status, {"message": e.message})

    # --- handlers returning (status, body[, content type[, cookies]])
    def access(self, key):
        if key not in DATA["accessKeys"]:
            raise ApiError(404, "unknown access key")
        return 200, {}, "application/json", ["access=%s; Path=/" % key]

    def me(self):
        user = DATA["tokens"].get(self.cookie(SESSION_COOKIE) or "")
        if user is None:
            raise ApiError(401, "not signed in")
        return 200, {"displayName": user["displayName"], "email": user["email"]}

    def sign_in(self, token):
        if token not in DATA["tokens"]:
            raise ApiError(404, "unknown token")
        # The session cookie holds the token itself: plain, stateless, persistent.
        expires = formatdate(time.time() + SESSION_MAX_AGE, usegmt=True)
        return 200, {}, "application/json", [
            "%s=%s; Path=/; Max-Age=%d; Expires=%s" % (SESSION_COOKIE, token, SESSION_MAX_AGE, expires)]

    def sign_out(self):
        return 200, {}, "application/json", [
            "%s=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT" % SESSION_COOKIE]


def venue_universes(venue_id, expand):
    ids = get("venues", venue_id)["universes"]
    return [get("universes", u) for u in ids] if expand else ids


ID = "([^/]+)"
LIST_KINDS = "(venues|places|placeLists|layers|connectorPlaces|universes)"
API_ROUTES = [  # (method, path under /v1/, action(handler, path ids, query, body))
    ("GET", LIST_KINDS, lambda h, a, q, b: (200, listing(a[0], q))),
    ("GET", LIST_KINDS + "/" + ID, lambda h, a, q, b: (200, get(a[0], a[1]))),
    ("GET", "styleSheets/" + ID, lambda h, a, q, b: (200, get("styleSheets", a[0]))),
    ("GET", "venues/%s/universes" % ID, lambda h, a, q, b: (200, venue_universes(a[0], q.get("expand") == "true"))),
    ("GET", "venues/%s/mainFroms" % ID, lambda h, a, q, b: (200, main_froms(get("venues", a[0])))),
    ("GET", "venues/%s/mainSearches" % ID, lambda h, a, q, b: (200, main_searches(get("venues", a[0])))),
    ("GET", "content/venues/" + ID, lambda h, a, q, b: (200, venue_content(a[0], q))),
    ("GET", "content/venues/%s/places" % ID,
     lambda h, a, q, b: (200, venue_places_page(a[0], q, h.headers.get("Host", "localhost")))),
    ("GET", "access/" + ID, lambda h, a, q, b: h.access(a[0])),
    ("GET", "users/me", lambda h, a, q, b: h.me()),
    ("POST", "search", lambda h, a, q, b: (200, search(b))),
    ("POST", "directions", lambda h, a, q, b: (200, directions(b))),
    ("POST", "distances", lambda h, a, q, b: (200, distances(b))),
    ("POST", "parse-url", lambda h, a, q, b: (200, parse_url(b))),
]
ROOT_ROUTES = [
    ("/auth/token/(.+)", lambda h, a: h.sign_in(a[0])),
    ("/auth/signout/?", lambda h, a: h.sign_out()),
    ("/images/([^/]+)\\.png", lambda h, a: (200, MARKER_PNG, "image/png")),
    ("/tiles/([^/]+)\\.zip", lambda h, a: (200, tiles_zip(a[0]), "application/zip")),
    ("/tiles/([^/]+)/\\d+/\\d+/\\d+\\.png", lambda h, a: (200, get("layers", a[0]) and MARKER_PNG, "image/png")),
]


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the Pellatro REST API server")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=80)
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print("Serving on http://%s:%d/v1/" % (args.host, args.port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
