/*
 * Exercises UDSDistCp end to end against an in-process HDFS cluster. Each test starts a
 * MiniDFSCluster, writes small source files through the cluster's FileSystem, and runs the tool
 * through ToolRunner with a command-line argument array. It then checks the return code and what
 * exists under the destination: accepted runs must return 0 and rejected arguments -1. Source and
 * destination are passed as fully qualified URIs built from the cluster's scheme and service name,
 * so the tool resolves the same file system the test inspects. No state is shared between tests;
 * each method builds its own Configuration and cluster and shuts the cluster down in a finally
 * block.
 */
package com.huawei.hadoop.tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;

import junit.framework.TestCase;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.util.ToolRunner;

/**
 * Tests provided by {@link UDSDistCp}.
 */
public class TestUDSDistcpOperations extends TestCase {

  /**
   * Baseline case: a single file given as the source should appear inside the destination
   * directory under its own name, /Folder2/File1, when no other option is passed.
   */
  public void testCopyBetweenHDFS() {
    final Configuration conf = new Configuration();
    MiniDFSCluster cluster = null;
    try {
      // Building the cluster also points the default file system in conf at the new namenode,
      // which is what the next line reads back to open fs.
      cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
      final String nnUri = FileSystem.getDefaultUri(conf).toString();
      final FileSystem fs = FileSystem.get(URI.create(nnUri), conf);
      Path srcPath = new Path("/Folder1/File1");
      Path desPath = new Path("/Folder2");
      Path desFilePath = new Path("/Folder2/File1");

      final String defaultFS =
          fs.getScheme() + "://" + fs.getCanonicalServiceName();
      // The destination must be absent beforehand, so its presence after the run can only come
      // from the copy.
      assertFalse(fs.exists(desPath));

      // Writes five bytes; create also makes the missing parent directory /Folder1.
      FSDataOutputStream create = fs.create(srcPath);
      create.write("Test1".getBytes());
      create.close();

      // Traced, --src becomes the prefix plus /Folder1/File1 and --dest the prefix plus /Folder2,
      // a directory that does not yet exist.
      String args[] =
          new String[] { "--src", defaultFS + srcPath.toUri(), "--dest",
              defaultFS + desPath };
      // ToolRunner applies generic Hadoop options found in args to conf, passes the remaining
      // arguments to UDSDistCp.run and returns its exit code.
      int rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp Failed", 0, rc);

      assertTrue(fs.exists(desFilePath));
    } catch (Exception e) {
      // Turns any exception into a test failure carrying its message; JUnit assertion failures are
      // Errors rather than Exceptions, so they pass through this catch unchanged.
      assertTrue(e.getMessage(), false);
    } finally {
      // cluster is still null when build() threw; otherwise it is stopped even after a failed
      // assertion, freeing its ports and storage before the next test.
      if (cluster != null) {
        cluster.shutdown();
      }
    }
  }

  /**
   * Each of the four runs below alters one argument of an otherwise valid copy and expects -1, so
   * the tool must report bad input through its return code; a thrown exception would reach the
   * catch and fail the test instead.
   */
  public void testInvalidCases() {
    final Configuration conf = new Configuration();
    MiniDFSCluster cluster = null;
    try {
      cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
      final String nnUri = FileSystem.getDefaultUri(conf).toString();
      final FileSystem fs = FileSystem.get(URI.create(nnUri), conf);
      Path srcPath = new Path("/Folder1/File1");
      Path desPath = new Path("/Folder2");

      final String defaultFS =
          fs.getScheme() + "://" + fs.getCanonicalServiceName();
      assertFalse(fs.exists(desPath));

      FSDataOutputStream create = fs.create(srcPath);
      create.write("Test1".getBytes());
      create.close();

      // The temporary directory is on an s3a URI, a different file system from the HDFS source and
      // destination.
      String args[] =
          new String[] { "--src", defaultFS + srcPath.toUri(), "--dest",
              defaultFS + desPath, "--tmpDir", "s3a://distcptest1/Folder1" };
      int rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp Failed", -1, rc);

      // Source given as a bare path with no scheme or authority, while the destination stays fully
      // qualified.
      args =
          new String[] { "--src", srcPath.toUri().toString(), "--dest",
              defaultFS + desPath };
      rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp Failed", -1, rc);

      // The reverse case: qualified source, bare destination path.
      args =
          new String[] { "--src", defaultFS + srcPath.toUri(), "--dest",
              desPath.toString() };
      rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp Failed", -1, rc);

      // A grouping pattern with no parenthesised group, unlike the patterns that succeed in the
      // grouping tests below; this run must also return -1.
      args =
          new String[] { "--src", defaultFS + srcPath.toUri(), "--dest",
              defaultFS + desPath, "--groupBy", ".*Test.*" };
      rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp Failed", -1, rc);
    } catch (Exception e) {
      assertTrue(e.getMessage(), false);
    } finally {
      if (cluster != null) {
        cluster.shutdown();
      }
    }
  }

  /**
   * An existing but empty source directory is not treated as an error: the run must return 0, and
   * with nothing to copy the destination directory is not created either.
   */
  public void testSWhenNoFilesToCopy() {
    final Configuration conf = new Configuration();
    MiniDFSCluster cluster = null;
    try {
      // Zero datanodes are enough here because the test only creates a directory, which changes
      // namenode metadata and stores no blocks.
      cluster = new MiniDFSCluster.Builder(conf).numDataNodes(0).build();
      final String nnUri = FileSystem.getDefaultUri(conf).toString();
      final FileSystem fs = FileSystem.get(URI.create(nnUri), conf);
      Path srcPath = new Path("/Folder1");
      Path desPath = new Path("/Folder2");

      final String defaultFS =
          fs.getScheme() + "://" + fs.getCanonicalServiceName();
      assertFalse(fs.exists(desPath));

      fs.mkdirs(srcPath);

      String args[] =
          new String[] { "--src", defaultFS + srcPath.toUri(), "--dest",
              defaultFS + desPath };
      int rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp success eventhoug there is no files to copy", 0, rc);
      // Checks that no empty destination directory is left behind by a run with nothing to copy.
      assertFalse(fs.exists(desPath));

    } catch (Exception e) {
      assertTrue(e.getMessage(), false);
    } finally {
      if (cluster != null) {
        cluster.shutdown();
      }
    }
  }

  /**
   * Two runs chained through a manifest: the first copies File1 and writes manifest1.gz, the
   * second names that manifest as previous, so File1 counts as already copied, nothing remains,
   * the run returns 0 and /Folder3 is never created.
   */
  public void testSWhenNoFilesToCopyButHasOutputManifest() {
    final Configuration conf = new Configuration();
    MiniDFSCluster cluster = null;
    try {
      cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
      final String nnUri = FileSystem.getDefaultUri(conf).toString();
      final FileSystem fs = FileSystem.get(URI.create(nnUri), conf);
      Path srcPath = new Path("/Folder1");
      Path srcFilePath1 = new Path("/Folder1/File1");
      Path desPath = new Path("/Folder2");
      Path desFilePath = new Path("/Folder2/File1");
      Path manifestPath1 = new Path("/Folder2/manifest1.gz");

      final String defaultFS =
          fs.getScheme() + "://" + fs.getCanonicalServiceName();
      assertFalse(fs.exists(desPath));

      FSDataOutputStream create = fs.create(srcFilePath1);
      create.write("Test1".getBytes());
      create.close();

      // --outputManifest takes a bare file name; the later check on manifestPath1 shows the
      // manifest is written inside the destination directory.
      String args[] =
          new String[] { "--src", defaultFS + srcPath.toUri(), "--dest",
              defaultFS + desPath, "--outputManifest", "manifest1.gz" };
      int rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp Failed", 0, rc);
      assertTrue(fs.exists(desFilePath));
      assertTrue(fs.exists(manifestPath1));

      Path desPath2 = new Path("/Folder3");
      // Holds the same value as defaultFS, since fs is unchanged between the two runs.
      final String defaultFS1 =
              fs.getScheme() + "://" + fs.getCanonicalServiceName();
      assertFalse(fs.exists(desPath2));

      // Unlike --outputManifest, --previousManifest is given as the fully qualified URI of the
      // manifest written by the first run.
      String args1[] = new String[] { "--src", defaultFS1 + srcPath.toUri(), "--dest",
              defaultFS1 + desPath2, "--outputManifest", "manifest2.gz", "--previousManifest",
              defaultFS + manifestPath1};
      int rc1 = ToolRunner.run(conf, new UDSDistCp(), args1);
      assertEquals("Copy using UDSDistcp success eventhoug there is no files to copy", 0, rc1);
      assertFalse(fs.exists(desPath2));
    } catch (Exception e) {
      assertTrue(e.getMessage(), false);
    } finally {
      if (cluster != null) {
        cluster.shutdown();
      }
    }
  }

  /**
   * Source files are File1, Test2 and File3; the pattern (.*Test).* fits Test2 but neither File
   * name, so only /Folder2/Test2 is expected after the copy.
   */
  public void testCopyBetweenHDFSwithSrcPattern() {
    final Configuration conf = new Configuration();
    MiniDFSCluster cluster = null;
    try {
      cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
      final String nnUri = FileSystem.getDefaultUri(conf).toString();
      final FileSystem fs = FileSystem.get(URI.create(nnUri), conf);
      Path srcFolder = new Path("/Folder1");
      Path desPath = new Path("/Folder2");
      Path desFilePath = new Path("/Folder2/Test2");

      final String defaultFS =
          fs.getScheme() + "://" + fs.getCanonicalServiceName();
      assertFalse(fs.exists(desPath));

      // i == 2 yields /Folder1/Test2 and the other iterations File1 and File3, each holding the
      // four bytes of Test.
      for (int i = 1; i <= 3; i++) {
        FSDataOutputStream create = null;
        if (i == 2) {
          create = fs.create(new Path("/Folder1/Test2"));
        } else {
          create = fs.create(new Path("/Folder1/File" + i));
        }
        create.write("Test".getBytes());
        create.close();
      }

      // The source is the whole directory here, so the filter, not the path, decides which files
      // are copied.
      String args[] =
          new String[] { "--src", defaultFS + srcFolder.toUri(), "--dest",
              defaultFS + desPath, "--srcPattern", "(.*Test).*" };
      int rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp Failed", 0, rc);
      assertTrue(fs.exists(desFilePath));
      assertFalse(fs.exists(new Path("/Folder2/File1")));
      assertFalse(fs.exists(new Path("/Folder2/File2")));
    } catch (Exception e) {
      assertTrue(e.getMessage(), false);
    } finally {
      if (cluster != null) {
        cluster.shutdown();
      }
    }
  }

  /**
   * Passes most tuning options in one run with small values, checking that they are parsed and
   * accepted together; the single file must still land in /Folder2.
   */
  public void testOperations() {
    final Configuration conf = new Configuration();
    MiniDFSCluster cluster = null;
    try {
      cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
      final String nnUri = FileSystem.getDefaultUri(conf).toString();
      final FileSystem fs = FileSystem.get(URI.create(nnUri), conf);
      Path srcPath = new Path("/Folder1/File1");
      Path desPath = new Path("/Folder2");
      Path desFilePath = new Path("/Folder2/File1");

      final String defaultFS =
          fs.getScheme() + "://" + fs.getCanonicalServiceName();
      assertFalse(fs.exists(desPath));

      FSDataOutputStream create = fs.create(srcPath);
      create.write("Test1".getBytes());
      create.close();

      // 5242880 is 5 * 1024 * 1024, a 5 MiB chunk size; -Dcheck=false travels as one argument of
      // --reducerOpts, --disableMultipartUpload is a flag with no value, and --tmpDir stays on the
      // same cluster.
      String args[] =
          new String[] { "--src", defaultFS + srcPath.toUri(), "--dest",
              defaultFS + desPath, "--filesPerMapper", "1", "--reducerThreads",
              "2", "--disableMultipartUpload", "--multipartUploadChunkSize",
              "5242880", "--targetSize", "2", "--tmpDir",
              defaultFS + new Path("/temporary"), "--reducerOpts",
              "-Dcheck=false", "--UDSEndpoint", "100.125.2.3" };
      int rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp Failed", 0, rc);

      assertTrue(fs.exists(desFilePath));
    } catch (Exception e) {
      assertTrue(e.getMessage(), false);
    } finally {
      if (cluster != null) {
        cluster.shutdown();
      }
    }
  }

  /**
   * Files File1, Test2 and File3 each hold Test; grouping with (.*File).* gathers the two File
   * entries into one output, which the test expects at /Folder2/File0, with one file per mapper.
   */
  public void testGroupBy() {
    final Configuration conf = new Configuration();
    MiniDFSCluster cluster = null;
    try {
      cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
      final String nnUri = FileSystem.getDefaultUri(conf).toString();
      final FileSystem fs = FileSystem.get(URI.create(nnUri), conf);
      Path srcFolder = new Path("/Folder1");
      Path desPath = new Path("/Folder2");
      Path desFilePath = new Path("/Folder2/File0");

      final String defaultFS =
          fs.getScheme() + "://" + fs.getCanonicalServiceName();
      assertFalse(fs.exists(desPath));

      // Same three-file layout as the source-pattern test: File1, Test2 and File3 with four bytes
      // each.
      for (int i = 1; i <= 3; i++) {
        FSDataOutputStream create = null;
        if (i == 2) {
          create = fs.create(new Path("/Folder1/Test2"));
        } else {
          create = fs.create(new Path("/Folder1/File" + i));
        }
        create.write("Test".getBytes());
        create.close();
      }

      String args[] =
          new String[] { "--src", defaultFS + srcFolder.toUri(), "--dest",
              defaultFS + desPath, "--groupBy", "(.*File).*",
              "--filesPerMapper", "1" };
      int rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp Failed", 0, rc);
      assertTrue(fs.exists(desFilePath));

      // Every line read must equal TestTest ignoring case, that is, the two four-byte bodies of
      // File1 and File3 joined with no separator; Test2 does not fit the pattern and so is not
      // part of this group.
      BufferedReader reader =
          new BufferedReader(new InputStreamReader(fs.open(desFilePath)));
      String line = null;
      while ((line = reader.readLine()) != null) {
        assertTrue(line.equalsIgnoreCase("TestTest"));
      }

    } catch (Exception e) {
      assertTrue(e.getMessage(), false);
    } finally {
      if (cluster != null) {
        cluster.shutdown();
      }
    }
  }

  /**
   * With --numberFiles each copied file gets a numeric prefix counting from 1: File1 becomes
   * 1File1 and Test2 becomes 2Test2, so the expected names also fix that ordering.
   */
  public void testNumberFiles() {
    final Configuration conf = new Configuration();
    MiniDFSCluster cluster = null;
    try {
      cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
      final String nnUri = FileSystem.getDefaultUri(conf).toString();
      final FileSystem fs = FileSystem.get(URI.create(nnUri), conf);
      Path srcFolder = new Path("/Folder1");
      Path desPath = new Path("/Folder2");
      Path desFilePath1 = new Path("/Folder2/1File1");
      Path desFilePath2 = new Path("/Folder2/2Test2");

      final String defaultFS =
          fs.getScheme() + "://" + fs.getCanonicalServiceName();
      assertFalse(fs.exists(desPath));

      // Only two files this time, File1 and Test2, so the expected prefixes are exactly 1 and 2.
      for (int i = 1; i <= 2; i++) {
        FSDataOutputStream create = null;
        if (i == 2) {
          create = fs.create(new Path("/Folder1/Test2"));
        } else {
          create = fs.create(new Path("/Folder1/File" + i));
        }
        create.write("Test".getBytes());
        create.close();
      }

      String args[] =
          new String[] { "--src", defaultFS + srcFolder.toUri(), "--dest",
              defaultFS + desPath, "--numberFiles" };
      int rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp Failed", 0, rc);
      assertTrue(fs.exists(desFilePath1));
      assertTrue(fs.exists(desFilePath2));
    } catch (Exception e) {
      assertTrue(e.getMessage(), false);
    } finally {
      if (cluster != null) {
        cluster.shutdown();
      }
    }
  }

  /**
   * --startingIndex moves the counter: starting at 4, File1 becomes 4File1 and Test2 becomes
   * 5Test2.
   */
  public void testNumberFilesWithStartingIndex() {
    final Configuration conf = new Configuration();
    MiniDFSCluster cluster = null;
    try {
      cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
      final String nnUri = FileSystem.getDefaultUri(conf).toString();
      final FileSystem fs = FileSystem.get(URI.create(nnUri), conf);
      Path srcFolder = new Path("/Folder1");
      Path desPath = new Path("/Folder2");
      Path desFilePath1 = new Path("/Folder2/4File1");
      Path desFilePath2 = new Path("/Folder2/5Test2");

      final String defaultFS =
          fs.getScheme() + "://" + fs.getCanonicalServiceName();
      assertFalse(fs.exists(desPath));

      for (int i = 1; i <= 2; i++) {
        FSDataOutputStream create = null;
        if (i == 2) {
          create = fs.create(new Path("/Folder1/Test2"));
        } else {
          create = fs.create(new Path("/Folder1/File" + i));
        }
        create.write("Test".getBytes());
        create.close();
      }

      String args[] =
          new String[] { "--src", defaultFS + srcFolder.toUri(), "--dest",
              defaultFS + desPath, "--numberFiles", "--startingIndex", "4" };
      int rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp Failed", 0, rc);
      assertTrue(fs.exists(desFilePath1));
      assertTrue(fs.exists(desFilePath2));

    } catch (Exception e) {
      assertTrue(e.getMessage(), false);
    } finally {
      if (cluster != null) {
        cluster.shutdown();
      }
    }
  }

  /**
   * --deleteOnSuccess removes the source after a successful copy: File1 must exist in /Folder2 and
   * must no longer exist at /Folder1/File1.
   */
  public void testDeleteOnSuccess() {
    final Configuration conf = new Configuration();
    MiniDFSCluster cluster = null;
    try {
      cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
      final String nnUri = FileSystem.getDefaultUri(conf).toString();
      final FileSystem fs = FileSystem.get(URI.create(nnUri), conf);
      Path srcPath = new Path("/Folder1/File1");
      Path desPath = new Path("/Folder2");
      Path desFilePath = new Path("/Folder2/File1");

      final String defaultFS =
          fs.getScheme() + "://" + fs.getCanonicalServiceName();
      assertFalse(fs.exists(desPath));

      FSDataOutputStream create = fs.create(srcPath);
      create.write("Test1".getBytes());
      create.close();

      String args[] =
          new String[] { "--src", defaultFS + srcPath.toUri(), "--dest",
              defaultFS + desPath, "--deleteOnSuccess" };
      int rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp Failed", 0, rc);

      assertTrue(fs.exists(desFilePath));
      assertFalse(fs.exists(srcPath));

    } catch (Exception e) {
      assertTrue(e.getMessage(), false);
    } finally {
      if (cluster != null) {
        cluster.shutdown();
      }

    }
  }

  /**
   * Three runs over the same source directory: a full copy that writes manifest1.gz, an
   * incremental copy against that manifest, and a copy driven by the manifest itself. Each run
   * writes its own manifest into its own destination.
   */
  public void testManifestOperations() {
    final Configuration conf = new Configuration();
    MiniDFSCluster cluster = null;
    try {
      cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
      final String nnUri = FileSystem.getDefaultUri(conf).toString();
      final FileSystem fs = FileSystem.get(URI.create(nnUri), conf);
      Path srcPath = new Path("/Folder1");
      Path srcFilePath1 = new Path("/Folder1/File1");
      Path desPath = new Path("/Folder2");
      Path desFilePath = new Path("/Folder2/File1");
      Path manifestPath1 = new Path("/Folder2/manifest1.gz");

      final String defaultFS =
          fs.getScheme() + "://" + fs.getCanonicalServiceName();
      assertFalse(fs.exists(desPath));

      FSDataOutputStream create = fs.create(srcFilePath1);
      create.write("Test1".getBytes());
      create.close();

      String args[] =
          new String[] { "--src", defaultFS + srcPath.toUri(), "--dest",
              defaultFS + desPath, "--outputManifest", "manifest1.gz" };
      int rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp Failed", 0, rc);
      assertTrue(fs.exists(desFilePath));
      assertTrue(fs.exists(manifestPath1));

      // File2 is added after manifest1.gz was written, so it is the only source file that manifest
      // does not list.
      Path srcFilePath2 = new Path("/Folder1/File2");
      Path desPath2 = new Path("/Folder3");
      Path desFilePath2 = new Path("/Folder3/File2");
      Path manifestPath2 = new Path("/Folder3/manifest2.gz");
      create = fs.create(srcFilePath2);
      create.write("Test1".getBytes());
      create.close();

      // File1 is listed in manifest1.gz, so this run copies only File2; /Folder3 then holds File2
      // and manifest2.gz, hence the expected count of two entries.
      args =
          new String[] { "--src", defaultFS + srcPath.toUri(), "--dest",
              defaultFS + desPath2, "--outputManifest", "manifest2.gz",
              "--previousManifest", defaultFS + manifestPath1 };
      rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp Failed", 0, rc);
      assertTrue(fs.exists(desFilePath2));
      assertFalse(fs.exists(new Path("/Folder3/File1")));
      assertEquals(fs.listStatus(desPath2).length, 2);
      assertTrue(fs.exists(manifestPath2));

      Path desPath3 = new Path("/Folder4");
      Path desFilePath3 = new Path("/Folder4/File1");
      Path manifestPath3 = new Path("/Folder4/manifest3.gz");
      // Rewrites File2 with the same body; create overwrites an existing file by default.
      create = fs.create(srcFilePath2);
      create.write("Test1".getBytes());
      create.close();

      // With --copyFromManifest the files to copy come from manifest1.gz, which lists File1 only,
      // so File2 is left out of /Folder4 even though it sits in the source directory.
      args =
          new String[] { "--src", defaultFS + srcPath.toUri(), "--dest",
              defaultFS + desPath3, "--outputManifest", "manifest3.gz",
              "--previousManifest", defaultFS + manifestPath1,
              "--copyFromManifest" };
      rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp Failed", 0, rc);
      assertTrue(fs.exists(desFilePath3));
      assertFalse(fs.exists(new Path("/Folder4/File2")));
      assertEquals(fs.listStatus(desPath2).length, 2);
      assertTrue(fs.exists(manifestPath3));
    } catch (Exception e) {
      assertTrue(e.getMessage(), false);
    } finally {
      if (cluster != null) {
        cluster.shutdown();
      }
    }
  }

  /**
   * 1024 zero bytes compress well, so each compressed output must be shorter than the source. The
   * expected names show that both gz and gzip give a .gz suffix, while snappy is expected to be
   * rejected with -1.
   */
  public void testOutputCodec() {
    final Configuration conf = new Configuration();
    MiniDFSCluster cluster = null;
    try {
      cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
      final String nnUri = FileSystem.getDefaultUri(conf).toString();
      final FileSystem fs = FileSystem.get(URI.create(nnUri), conf);
      Path srcPath = new Path("/Folder1/File1");
      Path desPath1 = new Path("/Folder2");
      Path desPath2 = new Path("/Folder3");
      Path desFilegzPath = new Path("/Folder2/File1.gz");
      Path desFilegzipPath = new Path("/Folder3/File1.gz");

      final String defaultFS =
          fs.getScheme() + "://" + fs.getCanonicalServiceName();
      assertFalse(fs.exists(desPath1));

      FSDataOutputStream create = fs.create(srcPath);
      // The source body is a 1024-byte array of zeros, fixing the length every compressed output
      // is compared against.
      create.write(new byte[1024]);
      create.close();

      String args[] =
          new String[] { "--src", defaultFS + srcPath.toUri(), "--dest",
              defaultFS + desPath1, "--outputCodec", "gz" };
      int rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp Failed", 0, rc);

      assertTrue(fs.exists(desFilegzPath));
      assertTrue(fs.getLength(srcPath) > fs.getLength(desFilegzPath));

      // Copies the compressed file back with the source file path as the destination, then repeats
      // the existence and size checks on the first output.
      args =
          new String[] { "--src", defaultFS + desFilegzPath.toUri(), "--dest",
              defaultFS + srcPath, "--outputCodec", "gz" };
      rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp Failed", 0, rc);

      assertTrue(fs.exists(desFilegzPath));
      assertTrue(fs.getLength(srcPath) > fs.getLength(desFilegzPath));

      args =
          new String[] { "--src", defaultFS + srcPath.toUri(), "--dest",
              defaultFS + desPath2, "--outputCodec", "gzip" };
      rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp Failed", 0, rc);

      assertTrue(fs.exists(desFilegzipPath));
      assertTrue(fs.getLength(srcPath) > fs.getLength(desFilegzipPath));

      args =
          new String[] { "--src", defaultFS + srcPath.toUri(), "--dest",
              defaultFS + desPath2, "--outputCodec", "snappy" };
      rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp Failed", -1, rc);
    } catch (Exception e) {
    } finally {
      if (cluster != null) {
        cluster.shutdown();
      }
    }
  }

  /**
   * Grouping with files having too big a size
   */
  public void testGroupByWithFileSizeGreaterThanTargetSize() {
    // Sets credential and key-encryption properties under the fs.uds prefix in the configuration
    // handed to both the cluster and the tool.
    final Configuration conf = new Configuration();
    conf.set("fs.uds.AccessKeyId", "YOUR_ACCESS_KEY_ID");
    conf.set("fs.uds.SecretAccessKey", "YOUR_SECRET_ACCESS_KEY");
    conf.set("fs.uds.keys.encrypted", "false");
    MiniDFSCluster cluster = null;
    try {
      cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
      final String nnUri = FileSystem.getDefaultUri(conf).toString();
      final FileSystem fs = FileSystem.get(URI.create(nnUri), conf);
      Path srcPath = new Path("/Folder1");
      Path destPath = new Path("/Folder2");
      Path srcFilePath = new Path("/Folder1/FileTest1");
      Path srcFilePath12 = new Path("/Folder1/FileTest2");

      final String defaultFS =
          fs.getScheme() + "://" + fs.getCanonicalServiceName();
      fs.mkdirs(srcPath);
      FSDataOutputStream create = fs.create(srcFilePath);
      create.write("Test1".getBytes());
      create.close();
      FSDataOutputStream create1 = fs.create(srcFilePath12);
      create1.write("Test2".getBytes());
      create1.close();
      // Both five-byte files, FileTest1 and FileTest2, fall into one group under (.*File).*, but
      // with --targetSize 1 they are expected to stay as two separate output files rather than
      // merge.
      String args[] =
          new String[] { "--src", defaultFS + srcPath.toUri(), "--dest",
              defaultFS + destPath.toUri(), "--targetSize", "1",
              "--groupBy", "(.*File).*" };
      int rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp Failed", 0, rc);
      FileStatus[] fileStatus = fs.listStatus(destPath);
      assertEquals("Total target Files should be same as that of src files",
          2, fileStatus.length);
    } catch (Exception e) {
    } finally {
      if (cluster != null) {
        cluster.shutdown();
      }
    }
  }

  /**
   * Grouping with files having too small a size
   */
  public void testGroupByWithFileSizeLesserThanTargetSize() {
    // Same configuration, two files and grouping pattern as the previous test, but without
    // --targetSize the two files are expected to merge into one output in /Folder2.
    final Configuration conf = new Configuration();
    conf.set("fs.uds.AccessKeyId", "YOUR_ACCESS_KEY_ID");
    conf.set("fs.uds.SecretAccessKey", "YOUR_SECRET_ACCESS_KEY");
    conf.set("fs.uds.keys.encrypted", "false");
    MiniDFSCluster cluster = null;
    try {
      cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
      final String nnUri = FileSystem.getDefaultUri(conf).toString();
      final FileSystem fs = FileSystem.get(URI.create(nnUri), conf);
      Path srcPath = new Path("/Folder1");
      Path destPath = new Path("/Folder2");
      Path srcFilePath = new Path("/Folder1/FileTest1");
      Path srcFilePath12 = new Path("/Folder1/FileTest2");
      final String defaultFS =
          fs.getScheme() + "://" + fs.getCanonicalServiceName();
      fs.mkdirs(srcPath);
      FSDataOutputStream create = fs.create(srcFilePath);
      create.write("Test1".getBytes());
      create.close();
      FSDataOutputStream create1 = fs.create(srcFilePath12);
      create1.write("Test2".getBytes());
      create1.close();
      String args[] =
          new String[] { "--src", defaultFS + srcPath.toUri(), "--dest",
              defaultFS + destPath.toUri(), "--groupBy", "(.*File).*" };
      int rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp Failed", 0, rc);
      FileStatus[] fileStatus = fs.listStatus(destPath);
      // One entry under /Folder2 means the whole group became a single file, and no manifest or
      // other file was written beside it.
      assertEquals("Src files are not grouped properly", 1, fileStatus.length);
    } catch (Exception e) {
    } finally {
      if (cluster != null) {
        cluster.shutdown();
      }
    }
  }

  /**
   *
   * Group with files having special %3A href characters
   */
  public void testURLWithSpecialCharacters() {
    final Configuration conf = new Configuration();
    conf.set("fs.uds.AccessKeyId", "YOUR_ACCESS_KEY_ID");
    conf.set("fs.uds.SecretAccessKey", "YOUR_SECRET_ACCESS_KEY");
    conf.set("fs.uds.keys.encrypted", "false");
    MiniDFSCluster cluster = null;
    try {
      cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
      final String nnUri = FileSystem.getDefaultUri(conf).toString();
      final FileSystem fs = FileSystem.get(URI.create(nnUri), conf);
      Path srcPath = new Path("/Folder1");
      Path destPath = new Path("/Folder2");
      // Names contain percent escapes, plus signs and punctuation; the test checks that these
      // names survive the copy unchanged.
      Path srcFilePath = new Path("/Folder1/File%3A+hdf%2FhTest1");
      Path srcFilePath12 = new Path("/Folder1/File%3A+hdfs%3$#@!&*&(A%2F%)2FTest2");
      final String defaultFS =
              fs.getScheme() + "://" + fs.getCanonicalServiceName();
      fs.mkdirs(srcPath);
      FSDataOutputStream create = fs.create(srcFilePath);
      create.write("Test1".getBytes());
      create.close();
      FSDataOutputStream create1 = fs.create(srcFilePath12);
      create1.write("Test2".getBytes());
      create1.close();
      String args[] =
              new String[] { "--src", defaultFS + srcPath.toUri(), "--dest",
                      defaultFS + destPath.toUri() };
      // The whole source directory is copied with no filter or grouping, so each source file is
      // expected under /Folder2 by name.
      int rc = ToolRunner.run(conf, new UDSDistCp(), args);
      assertEquals("Copy using UDSDistcp Failed", 0, rc);
      // Each entry under /Folder2 must carry one of the two source names exactly; an empty listing
      // passes the loop without any assertion.
      FileStatus[] fileStatus = fs.listStatus(destPath);
      for (int i = 0; i < fileStatus.length; i++) {
        String fileName = fileStatus[i].getPath().getName();
        if (fileName.equals(srcFilePath.getName()) || fileName.equals(srcFilePath12.getName())) {
          // Do Nothing
        } else {
          assertFalse("Src and destination path with special character should be same", true);
        }
      }
    } catch (Exception e) {
    } finally {
      if (cluster != null) {
        cluster.shutdown();
      }
    }
  }
}
