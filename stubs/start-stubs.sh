#!/bin/bash
# Starts the stand-ins of the outside services on this machine, each in the background with its
# log in target/stubs/NAME.log, and waits until each answers. A service whose port already
# listens is left as it is, so running this twice is safe.
#   127.0.0.1:3025  SMTP   GreenMail (served package from Maven Central; IMAP 3143, web API 8099:
#                          curl http://127.0.0.1:8099/api/user/ADDRESS/messages/INBOX reads the mail)
#   127.0.0.1:8089  gateway-device server stand-in (stubs/gdserver/, when present),
#                   with the firmware tunnel server on 127.0.0.1:8096
#   127.0.0.1:8090  push relay          stubs/pushrelay/PushRelay.java
#   127.0.0.1:8091  CRM                 stubs/crm/Crm.java           (Basic crm / crm-secret)
#   127.0.0.1:8092  DNSimple API        stubs/dnsimple/Dnsimple.java (token local-dnsimple-token, domain dyn.localhost)
#   127.0.0.1:8093  GeoIP look-up, also the HTTP proxy of HttpClientFactory  stubs/geoip/GeoIp.java
#   127.0.0.1:8094  SSO sign-in service stubs/sso/Sso.java
#   127.0.0.1:8095  SMS HTTP gateway    stubs/sms/Sms.java           (userid sms / sms-secret)
#   127.0.0.1:8500  recording server (TCP) stubs/recorder/Recorder.java
# Stop them with: kill $(cat target/stubs/*.pid)
set -e
cd "$(dirname "$0")/.."
OUT=target/stubs
mkdir -p "$OUT"
GREENMAIL_VERSION=2.1.2
GREENMAIL_JAR=$OUT/greenmail-standalone-$GREENMAIL_VERSION.jar

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# start NAME PORT COMMAND...: runs COMMAND in the background unless PORT already listens
start() {
	local name=$1 port=$2; shift 2
	if listening "$port"; then
		echo "stubs: $name already answers on 127.0.0.1:$port"
		return
	fi
	setsid nohup "$@" >"$OUT/$name.log" 2>&1 </dev/null &
	echo $! >"$OUT/$name.pid"
	WAIT+=("$name:$port")
}

if [ ! -f "$GREENMAIL_JAR" ]; then
	(cd "$OUT" && mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:$GREENMAIL_VERSION -DoutputDirectory=.)
fi

WAIT=()
start greenmail 3025 java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.hostname=127.0.0.1 \
	-Dgreenmail.auth.disabled -Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port=8099 -jar "$GREENMAIL_JAR"
if [ -f stubs/gdserver/gdserver_stub.py ]; then
	start gdserver 8089 python3 stubs/gdserver/gdserver_stub.py 8089 --program http://127.0.0.1:8080 --gateway 00:11:22:AA:BB:CC --tunnel 8096
fi
start pushrelay 8090 java stubs/pushrelay/PushRelay.java 8090
start crm 8091 java stubs/crm/Crm.java 8091 crm crm-secret
start dnsimple 8092 java stubs/dnsimple/Dnsimple.java 8092 local-dnsimple-token dyn.localhost
start geoip 8093 java stubs/geoip/GeoIp.java 8093
start sso 8094 java stubs/sso/Sso.java 8094
start sms 8095 java stubs/sms/Sms.java 8095 sms sms-secret
start recorder 8500 java stubs/recorder/Recorder.java 8500

for entry in "${WAIT[@]}"; do
	name=${entry%%:*} port=${entry##*:}
	for i in $(seq 1 60); do
		listening "$port" && break
		if ! kill -0 "$(cat "$OUT/$name.pid")" 2>/dev/null; then
			echo "stubs: $name failed to start, see $OUT/$name.log" >&2
			exit 1
		fi
		sleep 1
	done
	listening "$port" || { echo "stubs: $name does not answer on 127.0.0.1:$port, see $OUT/$name.log" >&2; exit 1; }
	echo "stubs: $name answers on 127.0.0.1:$port"
done
if listening 3025; then
	for i in $(seq 1 30); do curl -sf http://127.0.0.1:8099/api/service/readiness >/dev/null && break; sleep 1; done
fi
