#!/usr/bin/env python3
"""Stand-in for the app's server (which can't be had here): a plain HTTP server in Python 3's
standard library that answers every endpoint the app calls (app/login.php, /app/creategame.php,
...), each answer computed from the requests and the state it keeps in memory (seed users, one
group, notes, a version). Login sets the cookie "sid"; later calls act for that user. Game
messages and /app/set.php go to Debian's mosquitto broker through mosquitto_pub.

Usage: python3 server.py [--port N]
  port: --port, else env STUB_PORT, else 18080; it listens on 127.0.0.1.
  env BROKER_HOST (127.0.0.1) and BROKER_PORT (1883): where mosquitto_pub publishes.
  env STUB_FILES_DIR: where uploads are kept (default: a temp dir removed at exit).
Points are integers in hundredths ("10000" = 100.00).
"""

import argparse
import hashlib
import html
import json
import mimetypes
import os
import random
import re
import secrets
import shutil
import signal
import string
import subprocess
import sys
import tempfile
import threading
import time
import traceback
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

BROKER_HOST = os.environ.get("BROKER_HOST", "127.0.0.1")
BROKER_PORT = os.environ.get("BROKER_PORT", "1883")
PORT = 18080
FILES_DIR = ""

LOCK = threading.RLock()  # one lock for all of the state below
USERS = {}      # uid -> user dict
GROUPS = {}     # gid -> group dict
GAMES = {}      # gameid -> game dict (each with its own lock for claims)
LEDGER = []     # every points movement, jfid increasing
SESSIONS = {}   # sid cookie -> uid
WXCODES = {}    # WeChat code -> uid
COUNTERS = {"uid": 10003, "jfid": 0, "gameid": 100000}
VERSION = {"version": "1.0.1", "andversion": "1.0.1"}
NOTES = []
SIGNIN_POINTS = 100
INVITE_POINTS = 100
AVATAR_UPLOAD = "12345678"


def md5(text):
	return hashlib.md5(text.encode("utf-8")).hexdigest()


def now():
	return time.strftime("%Y-%m-%d %H:%M:%S")


def money(val):
	return "%.2f" % (val / 100.0)


class ApiError(Exception):
	"""An answer with ret != 0: ret, error and any extra fields."""

	def __init__(self, error, ret=-1, **extra):
		super().__init__(error)
		self.answer = {"ret": ret, "error": error}
		self.answer.update((k, v) for k, v in extra.items() if k not in self.answer)


def fail(error, ret=-1, **extra):
	raise ApiError(error, ret, **extra)


# ---------------------------------------------------------------- state helpers (hold LOCK)

def new_user(account, pwd_md5, nick, pay="000000", jf=0, active=True, uid=None):
	if uid is None:
		COUNTERS["uid"] += 1
		uid = str(COUNTERS["uid"])
	user = {"uid": uid, "u": account, "p": pwd_md5.lower(), "pay": pay, "nick": nick,
		"invcode": "A" + uid, "jf": jf, "alljf": 0, "headimg": "", "ty": "0",
		"active": active, "signday": "", "wxp": ""}
	USERS[uid] = user
	return user


def find_account(account):
	for user in USERS.values():
		if user["u"] == account:
			return user


def find_inviter(invcode, invitee=None):
	code = invcode.strip().upper()
	for user in USERS.values():
		if code and user["invcode"].upper() == code and user is not invitee and user["active"]:
			return user
	return None


def move_points(user, delta, tname, info, gameid="", touid=""):
	"""Changes a balance and writes the ledger entry."""
	old = user["jf"]
	user["jf"] = old + delta
	COUNTERS["jfid"] += 1
	LEDGER.append({"jfid": COUNTERS["jfid"], "uid": user["uid"], "newjf": user["jf"], "injf": delta,
		"oldjf": old, "tm": now(), "info": info, "tname": tname, "gameid": gameid, "touid": touid})


def credit_inviter(inviter, invitee):
	inviter["alljf"] += INVITE_POINTS
	move_points(inviter, INVITE_POINTS, "邀请奖励", "邀请 %s 注册" % invitee["nick"])


def activate(user, inviter):
	user["active"] = True
	credit_inviter(inviter, user)


def user_info(user):
	return {"uid": user["uid"], "uname": user["nick"], "uimg": user["headimg"], "ty": user["ty"]}


def group_info(group):
	return {"gid": group["gid"], "gname": group["gname"], "info": group["info"], "ty": group["ty"],
		"show": group["show"], "adminuid": group["adminuid"], "haveadd": 1, "min": group["min"],
		"max": group["max"], "dval": group["dval"], "allcnt": group["allcnt"],
		"user": [user_info(USERS[uid]) for uid in group["members"] if uid in USERS],
		"ls": [dict(rule) for rule in group["ls"]]}


def member_group(gid, uid):
	group = GROUPS.get(gid)
	if group is None:
		fail("群不存在")
	if uid not in group["members"]:
		fail("您不是该群成员")
	return group


def games_allowed(group):
	return group["show"] in (0, 1)


def split_amount(amount, count):
	"""count positive integers summing to amount, at random cut points."""
	cuts = sorted(random.sample(range(1, amount), count - 1)) if count > 1 else []
	bounds = [0] + cuts + [amount]
	shares = [bounds[i + 1] - bounds[i] for i in range(count)]
	random.shuffle(shares)
	return shares


def game_view(game, uid):
	"""OpenGameRecordRet fields of a game as seen by uid."""
	claims = game["claims"]
	got = sum(c["getval"] for c in claims)
	leftcnt = len(game["shares"]) - len(claims)
	mine = next((c["getval"] for c in claims if c["uid"] == uid), 0)
	return {"gameid": game["gameid"], "from": game["uid"], "getval": mine,
		"gameMoney": game["amount"], "leftjf": game["amount"] - got, "gamebaval": game["amount"] - got,
		"leftcnt": leftcnt, "allcnt": len(game["shares"]), "bok": 1 if leftcnt == 0 else 0,
		"bval": game["bval"], "dbval": game["dval"],
		"ls": [dict(c, flag=0) for c in reversed(claims)]}


def publish(topic, payload):
	"""mosquitto_pub one message; True when the broker took it."""
	exe = shutil.which("mosquitto_pub") or "/usr/bin/mosquitto_pub"
	cmd = [exe, "-h", BROKER_HOST, "-p", str(BROKER_PORT), "-t", topic, "-m", payload]
	try:
		res = subprocess.run([a.encode("utf-8") for a in cmd], capture_output=True, timeout=10)
	except (OSError, subprocess.TimeoutExpired) as e:
		sys.stderr.write("mosquitto_pub failed: %s\n" % e)
		return False
	if res.returncode != 0:
		sys.stderr.write("mosquitto_pub exit %d: %s\n" % (res.returncode, res.stderr.decode("utf-8", "replace")))
	return res.returncode == 0


# ---------------------------------------------------------------- endpoints

ROUTES = {}


def route(name, public=False):
	def deco(fn):
		ROUTES[name] = (fn, public)
		return fn
	return deco


class Request:
	def __init__(self, params, body, uid, base):
		self.params = params
		self.body = body
		self.uid = uid
		self.base = base
		self.new_sid = None

	def get(self, key, default=""):
		return self.params.get(key, default).strip()

	@property
	def user(self):
		return USERS[self.uid]

	def login(self, user, **extra):
		"""LoginRet of user; opens a session for it."""
		sid = secrets.token_hex(16)
		SESSIONS[sid] = user["uid"]
		self.new_sid = sid
		groups = [g for g in GROUPS.values() if user["uid"] in g["members"]]
		ulist = {user["uid"]: user}
		for group in groups:
			for uid in group["members"]:
				if uid in USERS:
					ulist[uid] = USERS[uid]
		answer = {"ret": 0, "uid": user["uid"], "uname": user["nick"], "dname": user["nick"],
			"headimg": user["headimg"], "invcode": user["invcode"], "myjf": str(user["jf"]),
			"alljf": str(user["alljf"]), "group": [group_info(g) for g in groups],
			"ulist": [user_info(u) for u in ulist.values()], "u": user["u"]}
		answer.update(VERSION)
		answer.update(extra)
		return answer


@route("app/login.php", public=True)
def login(r):
	with LOCK:
		user = find_account(r.get("u"))
		pwd = r.get("p").lower()
		if user is None or not pwd or (pwd != user["p"] and not (user["wxp"] and pwd == md5(user["wxp"]))):
			fail("账号或密码错误")
		if not user["active"]:
			inviter = find_inviter(r.get("invcode"), user)
			if inviter is None:
				fail("请输入邀请码" if not r.get("invcode") else "邀请码不存在，请重新输入", -10000088)
			activate(user, inviter)
		return r.login(user)


@route("app/wxlogin.php", public=True)
def wxlogin(r):
	code = r.get("code")
	if not code:
		fail("微信授权失败")
	with LOCK:
		if code not in WXCODES:
			account = "wx" + md5(code)[:8]
			while find_account(account) is not None:
				account = "wx" + md5(account)[:8]
			user = new_user(account, "", "微信用户" + account[2:6], active=False)
			user["wxp"] = "".join(random.choice(string.ascii_lowercase + string.digits) for _ in range(6))
			user["p"] = md5(user["wxp"])
			WXCODES[code] = user["uid"]
		user = USERS[WXCODES[code]]
		if not user["wxp"]:
			user["wxp"] = "".join(random.choice(string.ascii_lowercase + string.digits) for _ in range(6))
		if not user["active"]:
			inviter = find_inviter(r.get("invcode"), user)
			if inviter is None:
				error = "请输入邀请码" if not r.get("invcode") else "邀请码不存在，请重新输入"
				fail(error, -10000088, u=user["u"], p=user["wxp"])
			activate(user, inviter)
		return r.login(user, p=user["wxp"])


@route("app/reg.php", public=True)
def reg(r):
	account, pwd = r.get("u"), r.get("p")
	if not account or not pwd:
		fail("请填写账号和密码")
	with LOCK:
		if find_account(account) is not None:
			fail("该账号已注册")
		inviter = None
		if r.get("invcode"):
			inviter = find_inviter(r.get("invcode"))
			if inviter is None:
				fail("邀请码不存在")
		user = new_user(account, pwd, r.get("uname") or account)
		if inviter is not None:
			credit_inviter(inviter, user)
		return {"ret": 0, "uid": user["uid"], "u": account}


@route("app/resetpass.php", public=True)
def resetpass(r):
	with LOCK:
		user = find_account(r.get("u"))
		if user is None:
			fail("账号不存在")
		if not r.get("p"):
			fail("请输入新密码")
		user["p"] = r.get("p").lower()
		return {"ret": 0}


@route("app/setloginpass.php")
def setloginpass(r):
	with LOCK:
		if r.get("oldpas").lower() != r.user["p"]:
			fail("原密码错误")
		if not r.get("newpas"):
			fail("请输入新密码")
		r.user["p"] = r.get("newpas").lower()
		return {"ret": 0}


@route("app/setpaypass.php")
def setpaypass(r):
	with LOCK:
		if r.get("oldpas") != r.user["pay"]:
			fail("原密码错误")
		if not re.fullmatch(r"\d{6}", r.get("newpas")):
			fail("支付密码应为6位数字")
		r.user["pay"] = r.get("newpas")
		return {"ret": 0}


@route("app/modifyname.php")
def modifyname(r):
	if not r.get("uname"):
		fail("昵称不能为空")
	with LOCK:
		r.user["nick"] = r.get("uname")
		return {"ret": 0, "uname": r.user["nick"]}


@route("app/signedin.php")
def signedin(r):
	today = time.strftime("%Y-%m-%d")
	with LOCK:
		user = r.user
		if user["signday"] == today:
			fail("今天已经签到过了")
		user["signday"] = today
		move_points(user, SIGNIN_POINTS, "签到", "每日签到")
		return {"ret": 0, "myjf": str(user["jf"])}


@route("app/getmyjf.php")
def getmyjf(r):
	with LOCK:
		return {"ret": 0, "myjf": str(r.user["jf"]), "alljf": str(r.user["alljf"])}


@route("app/getversion.php", public=True)
def getversion(r):
	answer = {"ret": 0, "andurl": r.base + "/download/andapp.html"}
	answer.update(VERSION)
	return answer


@route("app/getnotes.php", public=True)
def getnotes(r):
	return {"ret": 0, "notes": [dict(n, url=n["url"].replace("{base}", r.base)) for n in NOTES]}


@route("app/getgroupuser.php")
def getgroupuser(r):
	with LOCK:
		info = group_info(member_group(r.get("gid"), r.uid))
		return {"ret": 0, "user": info["user"], "ls": info["ls"]}


@route("app/exitgroup.php")
def exitgroup(r):
	with LOCK:
		member_group(r.get("gid"), r.uid)["members"].remove(r.uid)
		return {"ret": 0}


@route("app/ctrlguser.php")
def ctrlguser(r):
	states = {0: "已开启游戏", 1: "已开启游戏", 2: "已禁止游戏", 3: "已禁止游戏"}
	with LOCK:
		group = GROUPS.get(r.get("gid"))
		if group is None:
			fail("群不存在")
		if group["adminuid"] != r.uid:
			fail("您不是群主")
		ty = int(r.get("ty")) if r.get("ty").isdigit() else -1
		if ty not in states:
			fail("参数错误")
		group["show"] = ty
		return {"ret": 0, "show": ty, "error": states[ty]}


@route("app/creategame.php")
def creategame(r):
	with LOCK:
		group = member_group(r.get("gid"), r.uid)
		user = r.user
		if not games_allowed(group):
			fail("本群已禁止游戏")
		if r.get("pass") != user["pay"]:
			fail("支付密码错误")
		try:
			amount = round(float(r.get("val")) * 100)
		except (ValueError, OverflowError):
			fail("输入总金币数错误")
		if not group["min"] <= amount <= group["max"]:
			fail("金币范围为%s-%s" % (money(group["min"]), money(group["max"])))
		if amount > user["jf"]:
			fail("金币余额不足")
		if amount < group["allcnt"]:
			fail("金币数不够分成%d个红包" % group["allcnt"])
		COUNTERS["gameid"] += 1
		gameid = str(COUNTERS["gameid"])
		tm = now()
		GAMES[gameid] = {"gameid": gameid, "gid": group["gid"], "uid": user["uid"], "amount": amount,
			"shares": split_amount(amount, group["allcnt"]), "claims": [], "bval": r.get("bval") or "-1",
			"dval": group["dval"], "tm": tm, "lock": threading.Lock()}
		move_points(user, -amount, group["gname"], "发红包", gameid)
		message = {"msgid": "g" + gameid, "uid": user["uid"], "gid": group["gid"], "type": "game",
			"newgameid": gameid, "newgameuid": user["uid"], "newgameuname": user["nick"],
			"msg": "恭喜发财，大吉大利", "time": tm}
		answer = {"ret": 0, "gameid": gameid, "myjf": str(user["jf"])}
	publish(group["gid"], json.dumps(message, ensure_ascii=False))
	return answer


def find_game(r):
	with LOCK:
		game = GAMES.get(r.get("gameid"))
		if game is None:
			fail("红包不存在")
		member_group(game["gid"], r.uid)
		return game


@route("app/opengame.php")
def opengame(r):
	game = find_game(r)
	with game["lock"], LOCK:
		if not games_allowed(GROUPS[game["gid"]]):
			fail("本群已禁止游戏")
		if any(c["uid"] == r.uid for c in game["claims"]):
			fail("您已经领取过该红包", -20700111, **game_view(game, r.uid))
		if len(game["claims"]) >= len(game["shares"]):
			fail("手慢了，红包已被领完", -20700121, **game_view(game, r.uid))
		share = game["shares"][len(game["claims"])]
		game["claims"].append({"id": len(game["claims"]) + 1, "uid": r.uid, "getval": share, "tm": now()})
		move_points(r.user, share, GROUPS[game["gid"]]["gname"], "领红包", game["gameid"])
		return dict(ret=0, **game_view(game, r.uid), myjf=str(r.user["jf"]))


@route("app/getgame.php")
def getgame(r):
	game = find_game(r)
	with game["lock"], LOCK:
		return dict(ret=0, **game_view(game, r.uid))


@route("app/getjflist.php")
def getjflist(r):
	pagesize = int(r.get("pagesize")) if r.get("pagesize").isdigit() else 30
	pagesize = min(max(pagesize, 1), 500)
	page = int(r.get("p")) if r.get("p").isdigit() else 0
	with LOCK:
		mine = [dict(e) for e in reversed(LEDGER) if e["uid"] == r.uid]
	for entry in mine:
		del entry["uid"]
	return {"ret": 0, "allcount": len(mine), "allpage": (len(mine) + pagesize - 1) // pagesize,
		"nowpage": page, "list": mine[page * pagesize:(page + 1) * pagesize]}


@route("app/sendjftouser.php")
def sendjftouser(r):
	with LOCK:
		user = r.user
		target = USERS.get(r.get("touid"))
		if target is None:
			fail("用户不存在")
		if target is user:
			fail("不能转帐给自己")
		if not r.get("jfval").isdigit() or int(r.get("jfval")) <= 0:
			fail("转帐金币数错误")
		jfval = int(r.get("jfval"))
		if r.get("pass") != user["pay"]:
			fail("支付密码错误")
		if jfval > user["jf"]:
			fail("金币余额不足")
		move_points(user, -jfval, "转帐", "转帐给" + target["nick"], touid=target["uid"])
		move_points(target, jfval, "转帐", "收到" + user["nick"] + "的转帐", touid=user["uid"])
		return {"ret": 0, "myjf": str(user["jf"])}


@route("app/upload.php")
def upload(r):
	if not r.body:
		fail("上传内容为空")
	filetype = r.get("filetype").lower()
	ext = filetype if re.fullmatch(r"[a-z][a-z0-9]{1,4}", filetype) else "jpg"
	name = "%s.%s" % (secrets.token_hex(8), ext)
	with open(os.path.join(FILES_DIR, name), "wb") as f:
		f.write(r.body)
	url = "%s/files/%s" % (r.base, name)
	if r.get("uploadlx") == AVATAR_UPLOAD:
		with LOCK:
			r.user["headimg"] = url
	return {"ret": 0, "filename": url}


@route("app/set.php")
def set_php(r):
	topic, data = r.get("objid"), r.params.get("data", "")
	if not topic or not data:
		fail("参数错误")
	if not publish(topic, data):
		fail("发布失败")
	return {"ret": 0}


# ---------------------------------------------------------------- pages and files

def note_page(query):
	rows = "".join("<li>%s = %s</li>" % (html.escape(k), html.escape(v[0])) for k, v in sorted(query.items()))
	return "<html><head><meta charset=\"utf-8\"><title>公告</title></head><body><h3>公告详情</h3><ul>%s</ul></body></html>" % rows


def download_page():
	return ("<html><head><meta charset=\"utf-8\"><title>下载</title></head><body><h3>邻居畅聊 安卓版 %s</h3>"
		"<p>本机测试服务器不提供安装包。</p></body></html>" % html.escape(VERSION["andversion"]))


class Handler(BaseHTTPRequestHandler):
	server_version = "StubServer/1.0"

	def send_body(self, code, body, ctype, sid=None):
		self.send_response(code)
		self.send_header("Content-Type", ctype)
		self.send_header("Content-Length", str(len(body)))
		if sid:
			self.send_header("Set-Cookie", "sid=%s; Path=/" % sid)
		self.end_headers()
		self.wfile.write(body)

	def send_json(self, obj, code=200, sid=None):
		body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
		self.send_body(code, body, "application/json; charset=utf-8", sid)

	def read_body(self):
		length = int(self.headers.get("Content-Length") or 0)
		return self.rfile.read(length) if length > 0 else b""

	def session_uid(self):
		cookie = SimpleCookie()
		try:
			cookie.load(self.headers.get("Cookie", ""))
		except Exception:
			return None
		sid = cookie.get("sid")
		with LOCK:
			return SESSIONS.get(sid.value) if sid else None

	def do_GET(self):
		self.handle_any(b"")

	def do_POST(self):
		self.handle_any(self.read_body())

	def handle_any(self, body):
		parts = urlsplit(self.path)
		path = re.sub(r"/+", "/", parts.path).lstrip("/")
		query = parse_qs(parts.query, keep_blank_values=True)
		if path.startswith("files/"):
			return self.serve_file(path[len("files/"):])
		if path == "note":
			return self.send_body(200, note_page(query).encode("utf-8"), "text/html; charset=utf-8")
		if path == "download/andapp.html":
			return self.send_body(200, download_page().encode("utf-8"), "text/html; charset=utf-8")
		if path not in ROUTES:
			return self.send_json({"ret": -1, "error": "未知接口"}, 404)
		fn, public = ROUTES[path]
		params = {k: v[0] for k, v in query.items()}
		raw = b""
		if path == "app/upload.php":
			raw = body
		elif body:
			form = parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True)
			params.update({k: v[0] for k, v in form.items()})
		uid = self.session_uid()
		if not public and uid not in USERS:
			return self.send_json({"ret": -1, "error": "请先登录"})
		host = self.headers.get("Host") or "127.0.0.1:%d" % PORT
		req = Request(params, raw, uid, "http://" + host)
		try:
			answer = fn(req)
		except ApiError as e:
			answer = e.answer
		except Exception:
			traceback.print_exc()
			return self.send_json({"ret": -1, "error": "服务器错误"}, 500)
		self.send_json(answer, sid=req.new_sid)

	def serve_file(self, name):
		target = os.path.join(FILES_DIR, os.path.basename(name))
		if not name or "/" in name or not os.path.isfile(target):
			return self.send_body(404, b"not found", "text/plain")
		with open(target, "rb") as f:
			data = f.read()
		ctype = mimetypes.guess_type(target)[0] or "application/octet-stream"
		self.send_body(200, data, ctype)


# ---------------------------------------------------------------- seed data and main

def seed():
	pwd = md5("123456")
	new_user("13800000001", pwd, "张三", pay="123456", jf=100000, uid="10001")
	new_user("13800000002", pwd, "李四", pay="654321", jf=50000, uid="10002")
	new_user("13800000003", pwd, "王五", pay="111111", jf=20000, uid="10003")
	GROUPS["1"] = {"gid": "1", "gname": "邻居畅聊一群", "info": "欢迎", "ty": "1", "show": 0,
		"adminuid": "10001", "min": 100, "max": 100000, "dval": 10, "allcnt": 2,
		"members": ["10001", "10002"],
		"ls": [{"getval": "888", "payval": "100"}, {"getval": "666", "payval": "50"}]}
	WXCODES["wxcode-10001"] = "10001"
	tm = now()
	NOTES.extend([
		{"title": "欢迎使用邻居畅聊", "url": "{base}/note?uid=#{myuserid}#&app=#{app}#",
			"msg": "<p>欢迎 #{mynickname}#</p>", "img": "", "addtm": tm},
		{"title": "邀请好友得金币", "url": "",
			"msg": "<p>您的邀请码是 #{myinvcode}#，邀请好友注册可得金币</p>", "img": "", "addtm": tm},
	])


def main():
	global PORT, FILES_DIR
	ap = argparse.ArgumentParser(description="Stand-in for the app's server")
	ap.add_argument("--port", type=int, default=int(os.environ.get("STUB_PORT") or 18080))
	args = ap.parse_args()
	PORT = args.port
	own_dir = not os.environ.get("STUB_FILES_DIR")
	FILES_DIR = os.environ.get("STUB_FILES_DIR") or tempfile.mkdtemp(prefix="stub-server-files-")
	os.makedirs(FILES_DIR, exist_ok=True)
	seed()
	signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
	server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
	server.daemon_threads = True
	sys.stderr.write("stub server on http://127.0.0.1:%d/ (broker %s:%s, files %s)\n"
		% (PORT, BROKER_HOST, BROKER_PORT, FILES_DIR))
	try:
		server.serve_forever()
	except KeyboardInterrupt:
		pass
	finally:
		server.server_close()
		if own_dir:
			shutil.rmtree(FILES_DIR, ignore_errors=True)


if __name__ == "__main__":
	main()
