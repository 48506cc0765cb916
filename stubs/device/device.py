#!/usr/bin/env python3
"""Stand-in for a Bluetooth taximeter or printer, which can't be had here.

The app's host pairs a Bluetooth device and bridges its RFCOMM socket to a TCP port on this machine;
this program listens on that port and plays the device:

- by default it prints what the app writes (hex and text) and sends the app each line typed on
  standard input, as it is (no line end is added). Escapes in a typed line: \\xHH (one byte, e.g.
  \\x02), \\r, \\n, \\t and \\\\ (a backslash); other text is sent as UTF-8. Received bytes are shown
  with the same escapes.
- with --hale it plays a HALE MCT06 printer with an RN-42 Bluetooth module, as at.hale.toolkit
  talks to it (see at.hale.toolkit.Commands): it answers the printer's commands and the module's
  command mode ($$$ ... ---) itself, and shows print data as text. Standard input takes operator
  commands instead: status, trip, paper (type "help").

Usage: python3 stubs/device/device.py [--port 6000] [--hale]
"""
import argparse
import datetime
import re
import socket
import sys
import threading

ESCAPE = re.compile(rb'\\(x[0-9a-fA-F]{2}|[rnt\\])')
NAMED = {b'r': b'\r', b'n': b'\n', b't': b'\t', b'\\': b'\\'}
SHOWN = {0x0d: '\\r', 0x0a: '\\n', 0x09: '\\t', 0x5c: '\\\\'}

# The printer's commands (0x04 and a letter) and its fixed answers.
GREET, TURN_OFF_ECHO, STATUS, STORED_TRIP = '\x04G', '\x04E', '\x04S', '\x04T'
VERSION, CHECK_PAPER, BUFFER_SIZE, CLEAR_RX_BUFFER = '\x04V', '\x04P', '\x04B', '\x04C'
NAMES = {GREET: 'greet', TURN_OFF_ECHO: 'turn off echo', STATUS: 'taxi status', STORED_TRIP: 'stored trip',
         VERSION: 'printer version', CHECK_PAPER: 'check paper', BUFFER_SIZE: 'buffer size',
         CLEAR_RX_BUFFER: 'clear receive buffer'}
# Firmware CZ0MCT06A (charset ISO-8859-2), released 11.2.2017 (year 0x07e1).
PRINTER_VERSION = '\x04!\x13CZ0MCT06A\x0b\x02\x07\xe1'
STATUS_WORDS = {'1': '1', 'free': '1', '2': '2', 'hired': '2', '3': '3', 'stopped': '3', '-': ''}
HELP = """operator commands:
  status 1|2|3|-        the taxi status the printer reports: 1 for hire, 2 hired, 3 stopped, - no answer
                        (free, hired, stopped also do); the app fetches the stored trip on 3 -> 1
  trip fare=12.50 km=4.2 [extras=1.00] [start=10:15] [end=10:40] [no=8] [odometer=1234.5]
       [revenue=100.00] [euro] [fixed] [credit] [seat]
                        sets the stored trip; defaults: start and end when status 2 and 3 were set
                        (else now), the next number, odometer and revenue going on from the last trip
  paper out|in          the printer reports that it is out of paper / has paper
  status, trip          show the current status and stored trip"""

lock = threading.Lock()
connection = None
state = {'status': '1', 'paper': '\x00', 'trip': None, 'no': 0, 'odometer': 0, 'revenue': 0,
         'hired': None, 'stopped': None}


def say(text):
    print(text, flush=True)


def unescape(line):
    """The bytes of a typed line: text as UTF-8, escapes as their bytes."""
    return ESCAPE.sub(lambda m: bytes([int(m.group(1)[1:], 16)]) if m.group(1)[:1] == b'x'
                      else NAMED[m.group(1)], line.encode('utf-8'))


def shown(data, charset='latin-1'):
    """Text with control bytes as escapes, e.g. b'AT\\r' -> 'AT\\r'."""
    return ''.join(SHOWN.get(b) or ('\\x%02x' % b if b < 0x20 or b == 0x7f else bytes([b]).decode(charset, 'replace'))
                   for b in data)


def send(data):
    with lock:
        conn = connection
    if conn is None:
        say('(no connection: not sent)')
        return
    try:
        conn.sendall(data)
    except OSError as e:
        say('(not sent: %s)' % e)


def plain(conn):
    while True:
        data = conn.recv(4096)
        if not data:
            return
        say('<< %d bytes: %s | %s' % (len(data), data.hex(' '), shown(data)))


class HalePrinter:
    """The printer's side of one connection: commands, the module's command mode and print data."""

    def __init__(self, conn):
        self.conn = conn
        self.command_mode = False
        self.last_status = None
        self.line = bytearray()

    def run(self):
        pending = ''
        while True:
            data = self.conn.recv(4096)
            if not data:
                return
            for b in data:
                pending += chr(b)
                if pending.endswith('\r') if self.command_mode else pending == '$$$' or pending in NAMES:
                    self.answer(pending)
                    pending = ''
                elif not self.command_mode and pending not in ('\x04', '$', '$$'):
                    # Print data: 0x04 comes only before header ('0'), footer ('1') and graphics (0x18).
                    self.printed(pending.encode('latin-1'))
                    pending = ''

    def answer(self, command):
        if self.command_mode:
            reply = module(command)
            # Leaving, a temporary baud rate and a reboot end command mode.
            self.command_mode = not command.startswith(('---', 'U,', 'R,'))
        elif command == '$$$':
            reply = 'CMD\r\n'
            self.command_mode = True
        else:
            reply = self.printer(command)
        if command not in (CHECK_PAPER, BUFFER_SIZE) and self.line:
            self.printed(b'\r')
        if command != STATUS or reply != self.last_status:
            say('<< %s%s -> %s' % (shown(command.encode('latin-1')), ' (%s)' % NAMES[command] if command in NAMES else '',
                                   'no answer' if not reply else shown(reply.encode('latin-1'))))
        if command == STATUS:
            self.last_status = reply
        if reply:
            self.conn.sendall(reply.encode('latin-1'))

    def printer(self, command):
        if command == STATUS:
            return state['status']
        if command == STORED_TRIP:
            return state['trip'][2:] if state['trip'] else ''
        if command == CHECK_PAPER:
            return state['paper']
        return {GREET: 'ML', TURN_OFF_ECHO: 'OK', VERSION: PRINTER_VERSION, BUFFER_SIZE: '\x14'}.get(command, '')

    def printed(self, data):
        for b in data:
            if b == 0x0d:
                say('print| ' + shown(self.line, 'iso-8859-2'))
                self.line.clear()
            else:
                self.line.append(b)


def module(command):
    """The RN-42 module's answers in command mode."""
    if command == '\r':
        return '?\r\n'
    if command == 'V\r':
        return 'Ver 6.25 RN-42 08/01/12\r\r(c) Roving Networks'
    if command == 'GY\r':
        return '0010\r\n'
    if re.fullmatch(r'(S.|U),.*\r', command):
        return 'AOK\r\n'
    if command == 'R,1\r':
        return 'Reboot!\r\n'
    if command == '---\r':
        return 'END\r\n'
    return ''


def trip_record(args):
    """The 22-byte trip record: 04 0B, number, start h m, start odometer (3 bytes, 0.1 km), end h m,
    end odometer, total revenue (3 bytes, 0.01), extras (2), fare (2), flags, XOR of all bytes before."""
    words = dict(a.split('=', 1) if '=' in a else (a, '') for a in args)
    now = datetime.datetime.now().strftime('%H:%M')
    fare = round(float(words.get('fare', 0)) * 100)
    extras = round(float(words.get('extras', 0)) * 100)
    start = round(float(words['odometer']) * 10) if 'odometer' in words else state['odometer']
    end = (start + round(float(words.get('km', 0)) * 10)) % 1000000
    revenue = round(float(words['revenue']) * 100) if 'revenue' in words else (state['revenue'] + fare) % 1000000
    number = int(words.get('no', state['no'] + 1)) % 256
    sh, sm = map(int, words.get('start', state['hired'] or now).split(':'))
    eh, em = map(int, words.get('end', state['stopped'] or now).split(':'))
    if fare > 0xffff or extras > 39 * 256 + 255 or max(start, revenue) >= 16 * 65536 or max(sh, eh) > 23 or max(sm, em) > 59:
        raise ValueError('out of range (fare <= 655.35, extras <= 102.39, odometer < 104857.6, revenue < 10485.76, '
                         'hours <= 23, minutes <= 59)')
    flags = sum(bit for word, bit in (('euro', 0x80), ('fixed', 0x40), ('credit', 0x20), ('seat', 0x10)) if word in words)
    record = [4, 11, number, sh, sm, start >> 16, start >> 8 & 255, start & 255, eh, em, end >> 16, end >> 8 & 255,
              end & 255, revenue >> 16, revenue >> 8 & 255, revenue & 255, extras >> 8, extras & 255, fare >> 8, fare & 255,
              flags]
    lrc = 0
    for b in record:
        lrc ^= b
    state.update(no=number, odometer=end, revenue=revenue)
    return ''.join(map(chr, record + [lrc]))


def operator(line):
    words = line.split()
    if not words:
        return
    if words[0] == 'status' and len(words) == 2 and words[1] in STATUS_WORDS:
        state['status'] = STATUS_WORDS[words[1]]
        key = {'2': 'hired', '3': 'stopped'}.get(state['status'])
        if key:
            state[key] = datetime.datetime.now().strftime('%H:%M')
    elif words[0] == 'trip' and len(words) > 1:
        try:
            state['trip'] = trip_record(words[1:])
        except (ValueError, KeyError) as e:
            say('trip not set: %s' % e)
    elif words[0] == 'paper' and len(words) == 2 and words[1] in ('out', 'in'):
        state['paper'] = '\x08' if words[1] == 'out' else '\x00'
    elif words not in (['status'], ['trip']):
        say(HELP)
        return
    trip = state['trip']
    say('status %s, paper %s, stored trip %s' % (state['status'] or '- (no answer)', 'out' if state['paper'] != '\x00' else 'in',
                                                 trip.encode('latin-1').hex(' ') if trip else 'none'))


def serve(server, hale):
    global connection
    while True:
        conn, _ = server.accept()
        with lock:
            if connection is not None:
                try:
                    connection.shutdown(socket.SHUT_RDWR)  # one device, one connection: the newest
                except OSError:
                    pass
            connection = conn
        say('connected')
        threading.Thread(target=talk, args=(conn, hale), daemon=True).start()


def talk(conn, hale):
    global connection
    try:
        HalePrinter(conn).run() if hale else plain(conn)
    except OSError:
        pass
    with lock:
        if connection is conn:
            connection = None
    conn.close()
    say('disconnected')


def main():
    parser = argparse.ArgumentParser(description='Bluetooth taximeter or printer stand-in')
    parser.add_argument('--port', type=int, default=6000)
    parser.add_argument('--hale', action='store_true', help='play a HALE MCT06 printer')
    options = parser.parse_args()
    server = socket.create_server(('127.0.0.1', options.port))
    say('listening on localhost:%d%s' % (options.port, ' as a HALE MCT06 printer' if options.hale else ''))
    threading.Thread(target=serve, args=(server, options.hale), daemon=True).start()
    if options.hale:
        say(HELP)
    for line in sys.stdin:
        if options.hale:
            operator(line)
        else:
            send(unescape(line.rstrip('\r\n')))


if __name__ == '__main__':
    main()
