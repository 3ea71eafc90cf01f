#!/bin/bash
# Starts the restserver as its users run it: MariaDB (installed from Debian's packages and started
# where none answers on 127.0.0.1:3306), the schema and seed rows, Debian's ffmpeg where missing, the
# stand-ins of stubs/, then the web application in Jetty (mvn jetty:run) on port 8080.
# `./start.sh db` stops after the database and ffmpeg.
set -e
cd "$(dirname "$0")"

if ! mysqladmin -h127.0.0.1 -uroot ping >/dev/null 2>&1; then
	if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
		apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server
	fi
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
	start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
	for i in $(seq 1 30); do mysqladmin -h127.0.0.1 -uroot ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -h127.0.0.1 -uroot < schema.sql
# ffmpeg (Debian's) converts the cameras' event clips to mp4 and takes their posters (lanDevice.ffmpegCmd)
command -v ffmpeg >/dev/null 2>&1 || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq ffmpeg; }
[ "$1" = db ] && exit 0

[ -x stubs/start-stubs.sh ] && stubs/start-stubs.sh

exec mvn jetty:run "$@"
