package com.huawei.hadoop.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import junit.framework.TestCase;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;

/**
 * Rules of {@link UDSDistCp} that {@link TestUDSDistcpOperations} does not reach, run on local
 * folders.
 */
public class TestUDSDistCpRules extends TestCase {

  private File root;

  @Override
  protected void setUp() throws IOException {
    // Each test gets its own folder, so outputs from one test cannot satisfy another.
    root = Files.createTempDirectory("udsdistcp-test").toFile();
  }

  private String uri(String name) {
    return "file://" + new File(root, name).getAbsolutePath();
  }

  private void write(String name, String text) throws IOException {
    File file = new File(root, name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private String read(String name) throws IOException {
    return new String(Files.readAllBytes(new File(root, name).toPath()), StandardCharsets.UTF_8);
  }

  private int run(String... args) throws Exception {
    return ToolRunner.run(new Configuration(), new UDSDistCp(), args);
  }

  /**
   * Argument errors return -1 before anything is copied.
   */
  public void testArgumentErrors() throws Exception {
    write("in/File1", "Test");
    // In order: no --dest, an unknown option, --targetSize without a value, a non-numeric
    // --targetSize, an invalid regex, --copyFromManifest without --previousManifest, and a source
    // that does not exist.
    String[][] cases = {
        { "--src", uri("in") },
        { "--src", uri("in"), "--dest", uri("out"), "--unknown" },
        { "--src", uri("in"), "--dest", uri("out"), "--targetSize" },
        { "--src", uri("in"), "--dest", uri("out"), "--targetSize", "big" },
        { "--src", uri("in"), "--dest", uri("out"), "--srcPattern", "(" },
        { "--src", uri("in"), "--dest", uri("out"), "--copyFromManifest" },
        { "--src", uri("missing"), "--dest", uri("out") } };
    for (String[] args : cases) {
      assertEquals(String.join(" ", args), -1, run(args));
    }
    assertFalse(new File(root, "out").exists());
  }

  /**
   * gz output reads back to the source's bytes, a .gz source is copied unchanged and snappy is
   * refused.
   */
  public void testOutputCodec() throws Exception {
    write("in/File1", "Test1");
    assertEquals(0, run("--src", uri("in/File1"), "--dest", uri("gz"), "--outputCodec", "gz"));
    File gz = new File(root, "gz/File1.gz");
    try (InputStream in = new GZIPInputStream(new FileInputStream(gz))) {
      assertEquals("Test1", IOUtils.toString(in, StandardCharsets.UTF_8));
    }

    // The source folder now holds File1.gz; because the name already ends in .gz, the writer does
    // not compress it again, so the bytes match.
    assertEquals(0, run("--src", uri("gz"), "--dest", uri("again"), "--outputCodec", "gzip"));
    assertTrue(Arrays.equals(Files.readAllBytes(gz.toPath()),
        Files.readAllBytes(new File(root, "again/File1.gz").toPath())));

    assertEquals(-1, run("--src", uri("in"), "--dest", uri("snappy"), "--outputCodec", "snappy"));
    assertFalse(new File(root, "snappy").exists());
  }

  /**
   * A failure while copying is thrown, not returned as -1.
   */
  public void testCopyFailureIsThrown() throws Exception {
    write("in/File1", "Test1");
    // dest is a plain file, which passes check since only its filesystem is resolved; the copy
    // then fails and surfaces as an IOException rather than -1.
    write("dest", "a file, not a folder");
    try {
      run("--src", uri("in"), "--dest", uri("dest"));
      fail("copying under a file must throw");
    } catch (IOException expected) {
      // expected
    }
  }

  /**
   * Grouped sources join in order of relative path, into parts no larger than --targetSize.
   */
  public void testGroupPartsKeepOrder() throws Exception {
    write("in/Log1", "x");
    write("in/Log2", "yy");
    write("in/Log3", "z");
    write("in/Other", "skipped");
    // Sorted, Log1, Log2 and Log3 hold 1, 2 and 1 bytes; with --targetSize 3 the first two fill
    // Log0 to 3 bytes and Log3 would make 4, so it starts Log1. Other does not match (Log).* and
    // is not copied.
    assertEquals(0, run("--src", uri("in"), "--dest", uri("out"), "--groupBy", "(Log).*",
        "--targetSize", "3", "--filesPerMapper", "1"));
    assertEquals("xyy", read("out/Log0"));
    assertEquals("z", read("out/Log1"));
    assertFalse(new File(root, "out/Other").exists());
  }

  /**
   * Files in sub-folders keep their folders, and the counter goes before the file name.
   */
  public void testNumberedSubFolders() throws Exception {
    write("in/a/File", "1");
    write("in/b/File", "2");
    // Outputs a/File and b/File are numbered in sorted order from the default starting index 1.
    assertEquals(0, run("--src", uri("in"), "--dest", uri("out"), "--numberFiles"));
    assertEquals("1", read("out/a/1File"));
    assertEquals("2", read("out/b/2File"));
  }
}
