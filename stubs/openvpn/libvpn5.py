#!/usr/bin/env python3
# Stand-in for the OpenVPN client executable (<app data dir>/lib/libvpn5.so <config>), a native
# program not built here. It speaks the management protocol to the app over the "mgmtsocket" in
# the config's folder, asks for the Auth account, probes the config's remote as the VPN server
# stand-in answers it, and reports the states a real client would. It opens no tun device.
import os
import select
import socket
import struct
import sys
import time

config = sys.argv[1]
remote = None
for words in (line.split() for line in open(config)):
    if words and words[0] == 'remote':
        remote = (words[1], int(words[2]), len(words) > 3 and words[3] == 'tcp')

mgmt = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
os.chdir(os.path.dirname(os.path.abspath(config)))
mgmt.connect('mgmtsocket')
reader = mgmt.makefile('r')


def send(line):
    mgmt.sendall((line + '\n').encode())


def read_command():
    line = reader.readline()
    if not line:
        sys.exit(0)
    return line.strip()


def state(name, detail=''):
    send('>STATE:%d,%s,%s' % (time.time(), name, detail))


def recv_exactly(sock, count):
    data = b''
    while len(data) < count:
        chunk = sock.recv(count - len(data))
        if not chunk:
            raise OSError('connection closed')
        data += chunk
    return data


def probe(host, port, tcp):
    session = os.urandom(8)
    packet = bytes([7 << 3]) + session + bytes(5)
    try:
        if tcp:
            sock = socket.create_connection((host, port), timeout=2)
            sock.sendall(struct.pack('>H', len(packet)) + packet)
            length, = struct.unpack('>H', recv_exactly(sock, 2))
            reply = recv_exactly(sock, length)
        else:
            sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
            sock.settimeout(2)
            sock.sendto(packet, (host, port))
            reply = sock.recv(2048)
        sock.close()
        return len(reply) >= 22 and reply[0] >> 3 == 8 and reply[14:22] == session
    except OSError:
        return False


send('>HOLD:Waiting for hold release:0')
while read_command() != 'hold release':
    pass
send(">PASSWORD:Need 'Auth' username/password")
credentials = {}
while len(credentials) < 2:
    words = read_command().split(' ', 2)
    if words[0] in ('username', 'password') and len(words) == 3:
        credentials[words[0]] = words[2].strip('"')
if not credentials['username'] or not credentials['password']:
    send(">PASSWORD:Verification Failed: 'Auth'")
    sys.exit(1)
for name in ('CONNECTING', 'WAIT', 'AUTH', 'GET_CONFIG'):
    state(name)
if remote is None or not probe(*remote):
    state('RECONNECTING', 'ping-restart')
    sys.exit(1)
state('CONNECTED', 'SUCCESS,10.8.0.2,' + remote[0])
sent = received = 0
while True:
    readable, _, _ = select.select([mgmt], [], [], 1)
    if readable:
        line = reader.readline()
        if not line or line.strip() == 'signal SIGTERM':
            break
    else:
        received += 1500
        sent += 500
        send('>BYTECOUNT:%d,%d' % (received, sent))
try:
    state('EXITING', 'SIGTERM')
except OSError:
    pass
