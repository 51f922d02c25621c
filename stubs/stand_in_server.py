#!/usr/bin/env python3
"""STAND-IN, not part of the app: a local replacement for the internet radio station and the podcast
feed that the players' track lists (res/values/arrays_model.xml) point at, which can't be had here.
Serves on 127.0.0.1:8047 (or the port given as the first argument):
  /stream          an endless live stream (WAV header, then a 440 Hz tone), like a radio station
  /7.html          the stream's SHOUTcast v1 status page: listeners,status,peak,max,unique,bitrate,song
  /podcast.xml     an RSS podcast feed whose episodes are the two files below
  /episodes/N.wav  short audio files (N = 1 or 2)
Run: python3 stubs/stand_in_server.py"""
import http.server, io, math, socketserver, struct, sys, time, wave

RATE = 22050

def tone(hz, seconds):
    return b''.join(struct.pack('<h', int(12000 * math.sin(2 * math.pi * hz * i / RATE)))
                    for i in range(int(RATE * seconds)))

def wav_file(hz, seconds):
    out = io.BytesIO()
    with wave.open(out, 'wb') as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(RATE)
        w.writeframes(tone(hz, seconds))
    return out.getvalue()

EPISODES = {'1': wav_file(523, 2), '2': wav_file(659, 2)}
FEED = """<?xml version="1.0" encoding="UTF-8"?>
<rss version="2.0" xmlns:itunes="http://www.itunes.com/dtds/podcast-1.0.dtd"><channel>
<title>Stand-in podcast</title><itunes:author>Stand-in server</itunes:author>
<item><title>Episode 1</title><description>A two-second 523 Hz tone</description>
<pubDate>Mon, 14 Dec 2026 10:00:00 GMT</pubDate><enclosure url="http://127.0.0.1:{port}/episodes/1.wav" type="audio/wav" length="{len1}"/></item>
<item><title>Episode 2</title><description>A two-second 659 Hz tone</description>
<pubDate>Tue, 15 Dec 2026 10:00:00 GMT</pubDate><enclosure url="http://127.0.0.1:{port}/episodes/2.wav" type="audio/wav" length="{len2}"/></item>
</channel></rss>
"""

class Handler(http.server.BaseHTTPRequestHandler):
    def send(self, body, kind):
        self.send_response(200)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        port = self.server.server_address[1]
        if self.path == '/stream':
            self.send_response(200)
            self.send_header('Content-Type', 'audio/wav')
            self.send_header('icy-name', 'Stand-in radio')
            self.end_headers()
            self.wfile.write(b'RIFF' + struct.pack('<I', 0xFFFFFFFF) + b'WAVEfmt ' +
                             struct.pack('<IHHIIHH', 16, 1, 1, RATE, RATE * 2, 2, 16) +
                             b'data' + struct.pack('<I', 0xFFFFFFFF))
            second = tone(440, 1)
            try:
                while True:  # paced like a live station: one second of sound per second
                    self.wfile.write(second)
                    time.sleep(1)
            except (BrokenPipeError, ConnectionResetError):
                pass
        elif self.path == '/7.html':
            self.send(b'<html><body>1,1,3,100,1,352,Stand-in radio - 440 Hz tone</body></html>', 'text/html')
        elif self.path == '/podcast.xml':
            self.send(FEED.format(port=port, len1=len(EPISODES['1']), len2=len(EPISODES['2'])).encode(),
                      'application/rss+xml')
        elif self.path.startswith('/episodes/') and self.path[10:-4] in EPISODES:
            self.send(EPISODES[self.path[10:-4]], 'audio/wav')
        else:
            self.send_error(404)

class Server(socketserver.ThreadingMixIn, http.server.HTTPServer):
    daemon_threads = True

if __name__ == '__main__':
    Server(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8047), Handler).serve_forever()
