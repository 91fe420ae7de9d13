#!/bin/bash
# Stand-in for the AWS IoT cloud (a server): Debian's mosquitto relays MQTT. The app reaches it by
# the endpoint's name over TLS on 8883 with its client certificate; the JVM's hosts file points
# that name at this machine and its trust store holds the stand-in's CA. Whoever plays the cloud's
# back end (a test, or you with mosquitto_pub) talks to it in plain MQTT on 127.0.0.1:1883.
# Usage: broker.sh DIR  (certificates, hosts file and configuration are made in DIR once)
set -e
dir=$1
host=a2homecare.iot.eu-west-1.amazonaws.com
mkdir -p "$dir"
cd "$dir"
if [ ! -f truststore.p12 ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.crt -days 3650 -subj /CN=home-care-cloud-ca 2>/dev/null
    for name in server client; do
        openssl req -newkey rsa:2048 -nodes -keyout $name.key -out $name.csr -subj /CN=home-care-$name 2>/dev/null
        printf "subjectAltName=DNS:%s\n" $host > $name.ext
        openssl x509 -req -in $name.csr -CA ca.crt -CAkey ca.key -CAcreateserial -out $name.crt -days 3650 -extfile $name.ext 2>/dev/null
    done
    # the SDK's PEM reader takes the traditional RSA form of the key
    openssl rsa -in client.key -out client.key -traditional 2>/dev/null
    keytool -importcert -noprompt -alias cloud -file ca.crt -keystore truststore.p12 -storetype PKCS12 -storepass homecare >/dev/null 2>&1
fi
printf "127.0.0.1 localhost\n127.0.0.1 %s\n" $host > hosts
cat > mosquitto.conf <<CONF
user root
pid_file $PWD/mosquitto.pid
allow_anonymous true
listener 1883 127.0.0.1
listener 8883
cafile $PWD/ca.crt
certfile $PWD/server.crt
keyfile $PWD/server.key
require_certificate true
CONF
if [ -f mosquitto.pid ] && kill -0 "$(cat mosquitto.pid)" 2>/dev/null; then
    exit 0
fi
mosquitto -c mosquitto.conf -d 2>/dev/null
for i in $(seq 50); do
    (echo > /dev/tcp/127.0.0.1/8883) 2>/dev/null && exit 0
    sleep 0.1
done
echo "the cloud stand-in did not start" >&2
exit 1
