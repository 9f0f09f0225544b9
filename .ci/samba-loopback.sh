#!/bin/bash
# Starts a Samba server for the SMB tests (src/test/.../remote/SmbRemoteTest, LanHostTest): on the
# loopback interface only (127.0.0.1, port 445), SMB1 (NT1) allowed for jcifs, share "fmtest" at
# /tmp/fm-samba/share, user fmtest / secret. Its state lives in /tmp/fm-samba. Runs as root.
set -e
if ! command -v smbd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq samba
fi
D=/tmp/fm-samba
if [ -f $D/pid/smbd.pid ] && kill -0 "$(cat $D/pid/smbd.pid)" 2>/dev/null; then exit 0; fi
mkdir -p $D/share $D/private $D/lock $D/state $D/cache $D/pid
chmod 777 $D/share
cat > $D/smb.conf <<CONF
[global]
  server role = standalone server
  interfaces = lo
  bind interfaces only = yes
  smb ports = 445
  disable netbios = yes
  server min protocol = NT1
  ntlm auth = yes
  map to guest = never
  load printers = no
  printing = bsd
  printcap name = /dev/null
  disable spoolss = yes
  private dir = $D/private
  lock directory = $D/lock
  state directory = $D/state
  cache directory = $D/cache
  pid directory = $D/pid
  log file = $D/log.%m
[fmtest]
  path = $D/share
  read only = no
  force user = root
  valid users = fmtest
CONF
id fmtest >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin fmtest
printf 'secret\nsecret\n' | smbpasswd -c $D/smb.conf -s -a fmtest >/dev/null
smbd -D -s $D/smb.conf
for i in $(seq 50); do
  if (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; then exit 0; fi
  sleep 0.2
done
echo "smbd did not start"; cat $D/log.smbd 2>/dev/null | tail -20; exit 1
