# A profile-picture server for examples/facebook.script: answers every GET with a 1x1 PNG.
# ImageDownloader fetches http://graph.facebook.com/<id>/picture; the run sends it here with
# -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8000, so nothing leaves this machine.
import base64
import http.server

PNG = base64.b64decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")

class Picture(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        self.send_response(200)
        self.send_header("Content-Type", "image/png")
        self.send_header("Content-Length", str(len(PNG)))
        self.end_headers()
        self.wfile.write(PNG)

http.server.HTTPServer(("127.0.0.1", 8000), Picture).serve_forever()
