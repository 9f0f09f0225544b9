#!/usr/bin/env python3
"""Rewrites pom.xml's compiler <excludes> from a list of source paths (one a line, on stdin)."""
import re, sys
paths = sorted(set(l.strip() for l in sys.stdin if l.strip().startswith('src/main/java/')))
body = ''.join('            <exclude>%s</exclude>\n' % p[len('src/main/java/'):] for p in paths)
pom = open('pom.xml').read()
pom = re.sub(r'(          <excludes>\n)(.*?)(          </excludes>)', lambda m: m.group(1) + body + m.group(3), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
