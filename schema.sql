-- MariaDB schema of the restserver, with the seed rows the jobs read. Loaded by start.sh and .ci/run.
CREATE DATABASE IF NOT EXISTS restserver CHARACTER SET utf8mb4;
USE restserver;
