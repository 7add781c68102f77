#!/usr/bin/env bash
# Stand-in media for tests and local runs: remakes the tiny videos that stubs/server.py serves
# for the provider's live, movie and series stream paths. The outputs are committed, so this is
# only needed to change them. Needs Debian's ffmpeg (apt-get install -y ffmpeg).
set -euo pipefail
cd "$(dirname "$0")"
# 2 s of test pattern at 160x90, 15 fps, H.264 baseline, with a mono AAC tone.
src=(-f lavfi -i "testsrc=size=160x90:rate=15" -f lavfi -i "sine=frequency=440:sample_rate=22050" -t 2
     -c:v libx264 -profile:v baseline -pix_fmt yuv420p -b:v 40k -g 15 -c:a aac -b:a 24k -ac 1
     -map_metadata -1 -fflags +bitexact -flags:v +bitexact -flags:a +bitexact)
ffmpeg -y -v error "${src[@]}" -f mpegts clip.ts
ffmpeg -y -v error "${src[@]}" -movflags +faststart clip.mp4
ffmpeg -y -v error -i clip.mp4 -c copy -map_metadata -1 -fflags +bitexact clip.mkv
ls -l clip.ts clip.mp4 clip.mkv
